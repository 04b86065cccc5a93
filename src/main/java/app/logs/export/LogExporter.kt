/*
 * Collects log files for export and computes the name of the zip archive they will go into.
 * getLogsForType maps an export type string to a helper. The helper gets the folder path for that
 * type, gathers the matching files and builds the archive name. getLogsForCustomFilter does the
 * same for explicit dates, hours and file names. Each returns a Triple of archive name, file list
 * and source path. The name builders read the logging library's config on every call and keep the
 * timestamp and count parts in file-level variables.
 */
package app.logs.export

import android.util.Log

import com.blackbox.plog.pLogs.PLog
import com.blackbox.plog.pLogs.exporter.ExportType
import com.blackbox.plog.pLogs.filter.FileFilter
import com.blackbox.plog.pLogs.filter.FilterUtils
import com.blackbox.plog.pLogs.filter.PlogFilters
import com.blackbox.plog.pLogs.impl.PLogImpl

import java.io.File
import java.io.IOException

private const val TAG = "ExportTypes"
/**
 * Read once when the file is initialised, and used only in the custom filter's log message.
 */
private val logPath = PLog.getLogPath()
/**
 * Stays empty until a builder runs with attachTimeStamp on; after that the last value is kept
 * across calls, and countPart works the same way with attachNoOfFiles.
 */
private var timeStampPart = ""
private var countPart = ""

/**
 * Main entry point - routes to appropriate export method based on type
 */
@Throws(IOException::class)
fun getLogsForType(type: String): Triple<String, List<File>, String> {
    // The input is compared with each ExportType's type string.
    return when (type) {
        ExportType.TODAY.type -> getLogsForToday()
        ExportType.LAST_HOUR.type -> getLogsForLastHour()
        ExportType.WEEKS.type -> getLogsForWeek()
        ExportType.LAST_24_HOURS.type -> getLogsForLast24Hours()
        ExportType.ALL.type -> getLogsForAll()
        else -> {
            // An unknown type gives an empty name, an empty list and an empty path.
            Triple("", arrayListOf(), "")
        }
    }
}

private fun getLogsForToday(): Triple<String, List<File>, String> {
    val type = ExportType.TODAY
    val path = FilterUtils.getPathForType(type)
    // The Pair holds the matched files and a path, which becomes the Triple's third element.
    val filesAndPath = FileFilter.getFilesForToday(path)

    val finalAbsolutePath = buildFileName(filesAndPath,type)
    Log.i(TAG, "getLogsForToday: Path: ${path}, Files: ${filesAndPath.first.size}")
    return Triple(finalAbsolutePath,filesAndPath.first, filesAndPath.second)
}

private fun getLogsForLastHour(): Triple<String, List<File>, String> {
    val type = ExportType.LAST_HOUR
    val path = FilterUtils.getPathForType(type)
    val filesAndPath = FileFilter.getFilesForLastHour(path)

    val finalAbsolutePath = buildFileName(filesAndPath,type)
    Log.i(TAG, "getLogsForLastHour: Path: ${path}, Files: ${filesAndPath.first.size}")
    return Triple(finalAbsolutePath,filesAndPath.first, filesAndPath.second)
}

private fun getLogsForWeek(): Triple<String, List<File>, String> {
    val type = ExportType.WEEKS
    val path = FilterUtils.getPathForType(type)
    val filesAndPath = FileFilter.getFilesForLastWeek(path)

    val finalAbsolutePath = buildFileName(filesAndPath,type)
    Log.i(TAG, "getLogsForWeek: Path: ${path}, Files: ${filesAndPath.first.size}")
    return Triple(finalAbsolutePath,filesAndPath.first, filesAndPath.second)
}

private fun getLogsForLast24Hours(): Triple<String, List<File>, String> {
    val type = ExportType.LAST_24_HOURS
    val path = FilterUtils.getPathForType(type)
    val filesAndPath = FileFilter.getFilesForLast24Hours(path)

    val finalAbsolutePath = buildFileName(filesAndPath,type)
    Log.i(TAG, "getLogsForLast24Hours: Path: ${path}, Files: ${filesAndPath.first.size}")
    return Triple(finalAbsolutePath,filesAndPath.first, filesAndPath.second)
}

/**
 * Get logs for custom filter of dates, hours and files
 */
fun getLogsForCustomFilter(filters: PlogFilters): Triple<String, List<File>, String> {
   val files = mutableListOf<File>()
    var path = ""

    // For each date the folder is the root path plus the date, and each hour is appended to the
    // date string. For example, date D with hours H1 and H2 adds D+H1 and D+H2 to the file-name
    // filters.
    filters.dates.forEach {
        val dayHour = mutableListOf<String>()
       path = FilterUtils.getRootFolderPath() + it
           filters.hours.forEach { hour ->
            dayHour.add(it+hour)
        }
        val filterPaths = filters.files + dayHour
        val dateResult = FileFilter.getFilesForDate(path, filterPaths)
        // The path is overwritten for each date, so the returned path comes from the last date, or
        // stays empty when there are no dates.
        path = dateResult.third
        files.addAll(dateResult.first)
    }


    // The word "custom" takes the place of a type's string in the name.
    val finalAbsolutePath = buildCustomFileName(files,"custom")
    Log.i(TAG, "getLogsForCustomFilter: Path: ${logPath}, Files: ${files.size}")
    return Triple(finalAbsolutePath,files, path)
}

@Throws(IOException::class)
private fun getLogsForAll(): Triple<String, List<File>, String> {
    val type = ExportType.ALL
    val path = FilterUtils.getPathForType(type)
    val filesAndPath = FileFilter.getFilesForAll(path)

    val finalAbsolutePath = buildFileName(filesAndPath,type)
    Log.i(TAG, "getLogsForAllInRoot: Path: ${path}, Files: ${filesAndPath.first.size}")
    return Triple(finalAbsolutePath,filesAndPath.first, filesAndPath.second)
}

private fun buildCustomFileName(files: List<File>,customPath : String): String {
    // A missing config makes the non-null assertions throw.
    if(PLogImpl.getConfig()?.attachTimeStamp!!) {
        timeStampPart = PLog.getTimeStampForOutputFile() + "_" + customPath
    }
    if(PLogImpl.getConfig()?.attachNoOfFiles!!) {
        countPart = "_" + "[${files.size}]"
    }
    // The name is built as prefix, zip name, timestamp part, count part, postfix, then ".zip". For
    // example, with 3 files and the flags on, the count part is "_[3]".
    return PLogImpl.getConfig()?.exportFileNamePreFix!! + PLogImpl.getConfig()?.zipFileName!! + timeStampPart + countPart +
            PLogImpl.getConfig()?.exportFileNamePostFix!! + ".zip"
}

/**
 * Same as buildCustomFileName, but the timestamp part ends with the export type's string.
 */
private fun buildFileName(filesAndPath: Pair<List<File>,String>, type: ExportType): String {
    if(PLogImpl.getConfig()?.attachTimeStamp!!) {
        timeStampPart = PLog.getTimeStampForOutputFile() + "_" + type.type
    }
    if(PLogImpl.getConfig()?.attachNoOfFiles!!) {
        countPart = "_" + "[${filesAndPath.first.size}]"
    }
    return PLogImpl.getConfig()?.exportFileNamePreFix!! + PLogImpl.getConfig()?.zipFileName!! + timeStampPart + countPart +
            PLogImpl.getConfig()?.exportFileNamePostFix!! + ".zip"
}
