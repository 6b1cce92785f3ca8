/*
 * The two browsers that getBrowsers reports, Yandex and Samsung.
 */
package co.gallevex.adblock.sdk

enum class BrowserType {
    YANDEX,
    SAMSUNG;
}
