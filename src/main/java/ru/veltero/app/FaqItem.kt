package ru.veltero.app

/** A FAQ entry: a question with its answer steps. */
data class FaqItem(val id: String, val icon: String, val q: String, val steps: List<String>)
