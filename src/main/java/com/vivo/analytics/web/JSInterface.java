/*
 * Entry point page script calls with a command name and JSON parameters.
 */
package com.vivo.analytics.web;

import com.vivo.analytics.NoPorGuard;

@NoPorGuard
interface JSInterface {
    void invokeLocal(String funName, String params);
}
