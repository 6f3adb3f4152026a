package com.zalradex.forum.entity.home

/** An entity of the dating home page; the adapter shows its text. */
class BaseJiaoyouEntity(var text: String? = null)
