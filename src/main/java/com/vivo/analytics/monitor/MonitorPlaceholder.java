package com.vivo.analytics.monitor;

final class MonitorPlaceholder {
}
