package com.vivo.analytics.selfdata;

final class SelfDataMessageAccess {}
