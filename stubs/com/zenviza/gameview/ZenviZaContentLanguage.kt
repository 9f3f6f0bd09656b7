// Stand-in for the maker's game SDK (com.zenviza.gameview), which no registry serves: only what
// ReactNativeZenvizaGameView calls. See the README.
package com.zenviza.gameview

enum class ZenviZaContentLanguage {
    en_US,
    es_US
}
