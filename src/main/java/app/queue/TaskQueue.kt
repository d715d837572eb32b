package app.queue

interface TaskQueue {
    fun enqueue(task: Runnable)
}
