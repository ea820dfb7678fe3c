package com.vivo.analytics.trace;

final class TraceConstants {
}
