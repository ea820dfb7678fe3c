package com.vivo.analytics.selfdata;

final class SelfDataReporterAccess {}
