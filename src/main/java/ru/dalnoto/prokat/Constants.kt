package ru.dalnoto.prokat

object Constants {
    // The system property prokat.serverUrl, when set, points the app at another server.
    val serverUrl          : String get() = System.getProperty("prokat.serverUrl") ?: "http://api.rental.example/prokat/"
    /**
     * The message text is appended directly, so callers must URL-encode it.
     */
    val tgPing             : String get() = serverUrl + "tg/?msg="
    val WORK_COUNTER_DEF: Int  = 1000000000

    // звуки оповещения
    val SND_ALARM1         : Int     = R.raw.alarm1
    val SND_ALARM2         : Int     = R.raw.alarm2
    val SND_ALARM3         : Int     = R.raw.alarm3
    val SND_ALARM4         : Int      = R.raw.alarm4
    val SND_ALARM5         : Int      = R.raw.alarm5
}
