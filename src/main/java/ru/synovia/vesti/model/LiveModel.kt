/*
 * Read-only nested shape of a live-stream response: status and errors strings, then data, playlist
 * and a medialist whose entries each expose one m3u8 URL string named auto, defaulting to empty.
 */
package ru.synovia.vesti.model

class LiveModel {
    val status: String = ""
    val errors: String = ""
    val data: DataModel = DataModel()

    inner class DataModel {
        val playlist: PlaylistModel = PlaylistModel()

        inner class PlaylistModel {
            val medialist: ArrayList<MedialistModel> = ArrayList()

            inner class MedialistModel {
                val sources: SourcesModel = SourcesModel()

                inner class SourcesModel {
                    val m3u8: m3u8Model = m3u8Model()

                    inner class m3u8Model {
                        val auto: String = ""
                    }
                }
            }
        }
    }
}
