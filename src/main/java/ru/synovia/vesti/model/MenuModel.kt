/*
 * Menu entry holding an icon resource id, text, type and a position starting at 0.
 */
package ru.synovia.vesti.model

class MenuModel(var iconResId: Int, var text: String, var type: String) {
    var position = 0
}
