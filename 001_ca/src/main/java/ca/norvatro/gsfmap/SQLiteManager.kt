/*
 * Opens SQLite files by path and reads table names and whole tables into plain Kotlin collections.
 * The path-based readers open the file read-only and close both database and cursor through use
 * blocks before returning, so callers never handle a live connection.
 */
package ca.norvatro.gsfmap

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SQLiteManager
{
    companion object
    {

        // If the file does not exist it is created. No cursor factory is passed.
        fun openOrCreateDatabase(databasePath: String) : SQLiteDatabase
        {
            return SQLiteDatabase.openOrCreateDatabase(databasePath, null)
        }

        // Opening a file that does not exist fails. Without readOnly the file opens read-write.
        fun openDatabase(databasePath: String, readOnly: Boolean = false) : SQLiteDatabase
        {
            return SQLiteDatabase.openDatabase(databasePath, null, if (readOnly) SQLiteDatabase.OPEN_READONLY else SQLiteDatabase.OPEN_READWRITE)
        }

        fun getTableNames(database: SQLiteDatabase) : List<String>
        {
            // Every entry of type 'table' in sqlite_master is listed, including ones SQLite or
            // Android made. A database with no tables gives an empty list.
            val cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", arrayOf())
            val tableNames : ArrayList<String> = ArrayList()
            cursor.use()
            {
                while (cursor.moveToNext())
                {
                    tableNames.add(cursor.getString(0))
                }
            }
            return tableNames
        }

        fun getTableNames(databasePath: String) : List<String>
        {
            val database = openDatabase(databasePath, true)
            database.use()
            {
                // The list is fully built before use closes the database, so it stays valid after
                // return.
                return getTableNames(database)
            }
        }

        // Each row becomes one map keyed by column name. If two columns share a name, the later
        // value overwrites the earlier one.
        fun executeQuery(databasePath: String, tableName: String, columnNames : Array<String> = arrayOf("*")) : List<HashMap<String, Any?>>
        {
            val database = openDatabase(databasePath, true)
            database.use {
                // Empty selection, grouping, having and ordering strings leave those clauses out,
                // so all rows come back with no ordering applied.
                val cursor = it.query(tableName, columnNames, "", arrayOf(), "", "", "")
                cursor.use {
                    val records = mutableListOf<HashMap<String, Any?>>()
                    while (cursor.moveToNext())
                    {
                        var hashMap = HashMap<String, Any?>()
                        for (i in 0..cursor.columnCount-1)
                        {
                            val columnName = cursor.getColumnName(i)
                            val value: Any? = when(cursor.getType(i))
                            {
                                Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                                // Integers are read as Long and reals as Double, so values keep
                                // their full width.
                                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                                Cursor.FIELD_TYPE_NULL -> null
                                else -> null;
                            }
                            hashMap.put(columnName, value)
                        }
                        records.add(hashMap)
                    }
                    // Returning from inside both use blocks closes the cursor and then the
                    // database.
                    return records
                }
            }
        }
    }
}
