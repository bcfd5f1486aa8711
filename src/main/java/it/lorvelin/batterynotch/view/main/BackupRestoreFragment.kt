/*
 * Saves the app's notch and battery preferences to a text file of fields separated by "|" that the
 * user can share, and restores them from a text file the user picks. The backup button reads each
 * preference through Prefs, writes the joined string to a private file, copies it to a temporary
 * file in the external cache and offers that file through a share chooser. The restore button
 * opens a content picker, and its result comes back in onActivityResult. That method reads and
 * splits the text, checks the end markers and then the device name, and writes the fields back
 * through sameDevice. When the device name differs, it asks through a dialog first.
 */
package it.lorvelin.batterynotch.view.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import com.jaredrummler.android.device.DeviceName
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.AlertController
import it.lorvelin.batterynotch.core.NotchService
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * Holds no state of its own between clicks; every value travels through Prefs or the backup text.
 */
class BackupRestoreFragment : Fragment() {

    companion object {
        fun newInstance() = BackupRestoreFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_backup_restore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fields are positional: indices 0 and 21 hold the marker, 1 the device name, 5 to 14 the
        // size and the offsets for each rotation, and 20 resize, 22 fields in all; sameDevice
        // reads by the same indices, so any new field has to sit at matching positions in both
        // places.
        requireView().findViewById<View>(R.id.backupButton).setOnClickListener {
            val str = StringBuilder()
            val sep = "|"

            // Integer.MIN_VALUE marks an int preference that was never written; sameDevice skips
            // any field equal to it. notchBoundingRects and batteryColorsDefault are each written
            // twice, at indices 2 and 16 and at 3 and 18.
            str.append("BatteryNotch" + sep)
                .append(DeviceName.getDeviceName() + sep)
                .append(Prefs.with(context!!).read("notchBoundingRects", "null") + sep)
                .append(Prefs.with(context!!).readBoolean("batteryColorsDefault", true)).append(sep)
                .append(Prefs.with(context!!).readBoolean("battery", false)).append(sep)
                .append(Prefs.with(context!!).readInt("width", Integer.MIN_VALUE)).append(sep) //5
                .append(Prefs.with(context!!).readInt("height", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("x", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("90x", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("180x", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("270x", Integer.MIN_VALUE)).append(sep) //10
                .append(Prefs.with(context!!).readInt("y", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("90y", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("180y", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readInt("270y", Integer.MIN_VALUE)).append(sep)
                .append(Prefs.with(context!!).readBoolean("animation", true)).append(sep) //15
                .append(Prefs.with(context!!).read("notchBoundingRects", "null") + sep)
                .append(
                    Prefs.with(context!!).readInt("notchDrawable", Integer.MIN_VALUE)
                ).append(sep) // 17
                .append(Prefs.with(context!!).readBoolean("batteryColorsDefault", true)).append(sep) //18
                .append((Prefs.with(context!!).read("customBatteryColors") + sep)) //19
                .append(Prefs.with(context!!).readBoolean("resize", true)).append(sep) //20
                .append("BatteryNotch")
            // Without MODE_APPEND the file is truncated, so the private copy holds only the latest
            // backup.
            val file = context!!.openFileOutput("batterynotch.bck", Context.MODE_PRIVATE)
            val outputStreamWriter = OutputStreamWriter(file)
            outputStreamWriter.write(str.toString())
            outputStreamWriter.close()
            val myFilePath =
                context!!.filesDir.getAbsolutePath() + "/batterynotch.bck"
            val myFile = File(myFilePath)
            // createTempFile adds a unique part to the name, so each backup leaves a new file in
            // the external cache instead of replacing the last one.
            val tempFile = File.createTempFile(
                "batterynotch",
                ".bck",
                context!!.externalCacheDir
            )

            val writer = FileWriter(tempFile)

            // The private file is copied one character at a time into the temp file, because the
            // share intent carries the temp file's Uri and not the private one.
            val reader = FileReader(myFile)
            var char = reader.read()
            while (char != -1) {
                writer.write(char)
                char = reader.read()
            }
            reader.close()
            writer.flush()
            writer.close()

            val shareIntent: Intent =
                ShareCompat.IntentBuilder.from(requireActivity())
                    .setChooserTitle(getString(R.string.savebackup))
                    .setType("text/plain")
                    .setText(getString(R.string.sharebckmessage))
                    .setStream(Uri.fromFile(tempFile))
                    .getIntent()
            // When no activity can take the share intent, the click ends here and no message is
            // shown.
            if(shareIntent.resolveActivity(context?.packageManager!!) != null) {
                // A VmPolicy built with nothing enabled replaces the current VM policy before the
                // activity starts with the file Uri.
                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())

                startActivity(shareIntent)
            }
        }

        requireView().findViewById<View>(R.id.restoreButton).setOnClickListener {
            // Any openable text document can be picked; request code 999 is matched again in
            // onActivityResult.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "text/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }

            startActivityForResult(intent, 999)
        }
    }

    private fun backupIsNotValid() {
        AlertController.backupNotValid(requireActivity()).show(requireActivity())
    }

    /**
     * Index 1 holds the device name from backup time; only an exact match restores without asking.
     */
    private fun backupIsValid(splittedInfo: List<String>) {
        if (splittedInfo[1] == DeviceName.getDeviceName()) sameDevice(splittedInfo)
        else deviceNotSame(splittedInfo)
    }

    /**
     * The dialog's callbacks run after onActivityResult has returned, outside its try block, which
     * is why the positive action has its own catch.
     */
    fun deviceNotSame(splittedInfo: List<String>) {
        AlertController.restoreBackupNotSame(
            activity!!,
            {
                // The positive action restores anyway, reporting a file that fails to restore as
                // not valid; the negative action does nothing.
                try { sameDevice(splittedInfo) } catch (e: Exception) { backupIsNotValid() }
            },
            {

            }
        ).show(requireActivity())
    }

    /**
     * Writes the backup fields to prefs by fixed index, leaving indices 0, 1, 2 and 16 unused; a
     * non-numeric int field makes parseInt throw part way through, and each caller catches that.
     */
    fun sameDevice(splittedInfo: List<String>) {
        Prefs.with(context!!).writeBoolean("batteryColorsDefault", splittedInfo[3] == "true")
        Prefs.with(context!!).writeBoolean("battery", splittedInfo[4] == "true")
        // Example: a width never set was saved as -2147483648, which parses back to
        // Integer.MIN_VALUE, so width is left as it is; a saved 120 is written as 120.
        if (Integer.parseInt(splittedInfo[5]) != Integer.MIN_VALUE) Prefs.with(context!!).writeInt(
            "width",
            Integer.parseInt(splittedInfo[5])
        )
        if (Integer.parseInt(splittedInfo[6]) != Integer.MIN_VALUE) Prefs.with(context!!).writeInt(
            "height",
            Integer.parseInt(splittedInfo[6])
        )
        if (Integer.parseInt(splittedInfo[7]) != Integer.MIN_VALUE) Prefs.with(context!!).writeInt(
            "x",
            Integer.parseInt(splittedInfo[7])
        )
        if (Integer.parseInt(splittedInfo[8]) != Integer.MIN_VALUE) Prefs.with(context!!).writeInt(
            "90x",
            Integer.parseInt(splittedInfo[8])
        )
        if (Integer.parseInt(splittedInfo[9]) != Integer.MIN_VALUE) Prefs.with(context!!).writeInt(
            "180x",
            Integer.parseInt(splittedInfo[9])
        )
        if (Integer.parseInt(splittedInfo[10]) != Integer.MIN_VALUE) Prefs.with(context!!)
            .writeInt("270x", Integer.parseInt(splittedInfo[10]))
        if (Integer.parseInt(splittedInfo[11]) != Integer.MIN_VALUE) Prefs.with(context!!).writeInt(
            "y",
            Integer.parseInt(splittedInfo[11])
        )
        if (Integer.parseInt(splittedInfo[12]) != Integer.MIN_VALUE) Prefs.with(context!!)
            .writeInt("90y", Integer.parseInt(splittedInfo[12]))
        if (Integer.parseInt(splittedInfo[13]) != Integer.MIN_VALUE) Prefs.with(context!!)
            .writeInt("180y", Integer.parseInt(splittedInfo[13]))
        if (Integer.parseInt(splittedInfo[14]) != Integer.MIN_VALUE) Prefs.with(context!!)
            .writeInt("270y", Integer.parseInt(splittedInfo[14]))
        if (Integer.parseInt(splittedInfo[17]) != Integer.MIN_VALUE) Prefs.with(context!!)
            .writeInt("notchDrawable", Integer.parseInt(splittedInfo[17]))
        // Overwrites the value written from index 3 with index 18; both came from the same
        // preference at backup time, but toBoolean ignores case where the earlier comparison does
        // not.
        Prefs.with(context!!).writeBoolean(
            "batteryColorsDefault",
            (splittedInfo[18].toBoolean())
        )
        Prefs.with(context!!).write("customBatteryColors", splittedInfo[19])
        Prefs.with(context!!).writeBoolean("animation", splittedInfo[15] == "true")
        // A full backup splits into 22 fields, making index 20 resize; with only 21 fields index
        // 20 would be the end marker, so the current resize value is written back instead.
        Prefs.with(context!!).writeBoolean("resize",
            if (splittedInfo.size > 21) (splittedInfo[20].toBoolean())
            else Prefs.with(context!!).readBoolean("resize", true)
        )
        // Raises colorHasChanged on the NotchService that getInstance returns; when it returns
        // null, nothing is flagged.
        NotchService.getInstance()?.colorHasChanged = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            val path = data?.data
            val stringBuilder = StringBuilder()
            try {
                val reader = BufferedReader(
                    InputStreamReader(
                        context!!.contentResolver.openInputStream(path!!)
                    )
                )
                var line: String? = ""
                // readLine drops line breaks and lines are appended with nothing between them, so
                // a backup split across several lines is joined into one string before splitting.
                while (reader.readLine()?.also { line = it } != null) {
                    stringBuilder.append(line)
                }
                reader.close()
                // Example: an empty file reads as an empty string, which splits into one empty
                // field, so neither end matches the marker and the file is reported as not valid.
                val splittedInfo = stringBuilder.toString().split("|")
                // Only the first and last fields are checked; a file with the markers but too few
                // fields fails with an index exception caught below, which reports the file as not
                // valid.
                if(splittedInfo.first() == "BatteryNotch" && splittedInfo.last() == "BatteryNotch") backupIsValid(splittedInfo)
                else backupIsNotValid()
            } catch (e: Exception) {
                // Any failure (no data Uri, unreadable stream, bad field) is logged and reported as
                // a backup that is not valid; prefs written before the failure stay written.
                Log.e("#####", "BackupRestoreFragment read file")
                backupIsNotValid()
            }
        }
    }

}
