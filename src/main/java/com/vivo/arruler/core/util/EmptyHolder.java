package com.vivo.arruler.core.util;

public class EmptyHolder {
}
