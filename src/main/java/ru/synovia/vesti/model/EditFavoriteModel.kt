/*
 * Mutable triple of category number, text and type string.
 */
package ru.synovia.vesti.model

class EditFavoriteModel(var category: Int, var text: String, var type: String)
