/*
 * Quality option name paired with a group and track index.
 */
package ru.synovia.vesti.player

class QualityModel {
    var name: String = ""
    var groupIndex = 0
    var trackIndex = 0
}
