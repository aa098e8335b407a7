/*
 * Names the offline license actions, each with a string form.
 */
package com.bradavio.drmx.player

enum class OfflineLicenseOperation(internal val wireValue: String) {
    ACQUIRE("acquire"),
    RENEW("renew"),
    RELEASE("release"),
}
