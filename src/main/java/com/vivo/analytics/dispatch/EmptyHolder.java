package com.vivo.analytics.dispatch;

final class EmptyHolder {
}
