package com.example.nvihelp

// One of the requester's contacts as the state lists them; id is what the server selects and deletes.
data class HelpContact(val id: String, val name: String)
