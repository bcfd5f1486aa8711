package it.lorvelin.batterynotch.model

/**
 * The colour shown at one battery percent; the colour fragment saves the 101 entries as a Gson list
 * under customBatteryColors.
 */
class BatteryLevelColor(val percent: Int, var color: String)
