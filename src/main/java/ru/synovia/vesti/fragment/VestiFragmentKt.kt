package ru.synovia.vesti.fragment

/**
 * Private to this file, so it does not clash with the same-named constants elsewhere in the
 * package.
 */
private const val ARG_PARAM1 = "param1"
