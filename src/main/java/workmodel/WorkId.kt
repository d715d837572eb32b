package workmodel

class WorkId(val workSpecId: String)
