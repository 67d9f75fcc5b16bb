package ru.veltero.app.core

/** Состояние туннеля. */
enum class Tunnel { Off, On, Connecting, Error }
