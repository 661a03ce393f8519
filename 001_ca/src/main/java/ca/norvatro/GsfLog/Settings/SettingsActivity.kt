package ca.norvatro.gsflog.Settings

/** Tag for the settings activity title. */
private const val TITLE_TAG = "settingsActivityTitle"
