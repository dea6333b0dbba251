package com.lanbenex.nestforskillmessages

// État partagé de l'app (conversation ouverte, app au premier plan)
object AppState {
    var currentThreadId: String? = null
    var appVisible = false
}
