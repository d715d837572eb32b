package app.kids.storage

import android.content.Context
import app.kids.background.KidAgent

/** Keeps a scanned activation code where a saved activation token is kept. */
object KidAgentKeyStorage {
    fun storeCode(ctx: Context, code: String) = KidAgent.saveMagicToken(ctx, code)
}
