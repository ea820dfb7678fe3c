package com.vivo.analytics.trace;

final class TraceNoop {
}
