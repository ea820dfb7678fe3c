package com.vivo.arruler.ui.home.measure;

public class MeasureHolder {
}
