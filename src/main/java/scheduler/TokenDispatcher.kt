package scheduler

import workstate.Token

interface TokenDispatcher {
    val launcher: Launcher

    interface Launcher {
        fun stopWork(token: Token, reason: Int)
    }
}
