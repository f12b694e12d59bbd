package com.soltazo.tetherflip.core

/* A range along the y axis. */
class Span(val y0: Float, val y1: Float)
