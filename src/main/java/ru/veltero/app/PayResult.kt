package ru.veltero.app

/** How the payment panel ended. */
enum class PayResult { Ok, Fail, Closed, LoadFailed, LoadTimeout, HttpError, Unavailable }
