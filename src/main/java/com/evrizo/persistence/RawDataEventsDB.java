/*
 * Stores raw events as rows of eight text columns in an SQLite table named events_struct, inside
 * the app database whose name is given to the constructor. Each method opens its own handle, does
 * one job and closes it, so the context and the database name are the only state shared between
 * calls. The write paths create the table if it is missing and delete any row with the same key
 * before inserting, so a key is replaced rather than repeated. The read paths rebuild
 * RawDataEventStruct objects from the columns by name. Caught exceptions are logged and turned
 * into false or null instead of being rethrown.
 */
package com.evrizo.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// This class writes directly the data to the DB from the given events (just a see thru)

public class RawDataEventsDB {

	/**
	 * Used only to open the database named by _dbName; every method reopens it, so no handle
	 * outlives a call.
	 */
	Context context;
    String _dbName;

	/**
	 * Value for the type column, which is the one column getEventsFromType selects by.
	 */
	public interface Types{
		public static final String RAW_DATA = "RAW_DATA";
	}

    /**
     * Values for the label column; nothing in this class reads or checks them.
     */
    public interface Labels{
        public static final String ACC = "ACC";
        public static final String GYRO = "GYRO";
        public static final String PRESS = "PRESSURE";
        public static final String LIGHT = "LIGHT";
        public static final String AUDIO = "AUDIO";
        public static final String GPS = "GPS";
    }

    /**
     * Candidate values for dbName; each name is its own database file with its own events_struct
     * table.
     */
    public interface DatabaseNames{
        public static final String ENV_DATA = "ENV_DB";
        public static final String IMU_DATA = "IMU_DB";
    }

    public RawDataEventsDB(Context ctx, String dbName) {
        context = ctx;
        _dbName = dbName;
    }

	/**
	 * Unpacks the struct into the field-by-field overload; a null es throws NullPointerException
	 * here, before that overload's try block is reached.
	 */
	public boolean newEvent(RawDataEventStruct es){
		return newEvent(es.key, es.type, es.startDate, es.endDate, es.label, es.value, es.descriptor, es.other);
	}

    public boolean newEvent(String key, String type, String startDate, String endDate, 
    						String label, String value, String descriptor, String other){
        boolean b_save = false;
        try{

            // The delete runs on its own handle and commits before the insert below opens another,
            // so the two steps are not atomic: if the insert fails, the old row for this key is
            // already gone. The boolean result of the delete is ignored.
            deleteEventWithKey(key); // Delete entry, for duplicates

            SQLiteDatabase myDB = context.openOrCreateDatabase(_dbName, SQLiteDatabase.OPEN_READWRITE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS events_struct"
                    + "( key TEXT, type TEXT, startDate TEXT, endDate TEXT, label TEXT, value TEXT, descriptor TEXT, other TEXT  )");


            // null values are stored as the text "null"
            String queryInsert = "INSERT INTO events_struct VALUES" +
            					  "(?, ?, ?, ?, ?, ?, ?, ? )";
            // String.valueOf also applies to the key, so a null key is stored as "null" and
            // collides with every other null key, because deleteEventWithKey(null) matches "null"
            // in the same way.
            myDB.execSQL(queryInsert, new Object[]{ String.valueOf(key), String.valueOf(type), String.valueOf(startDate),
                    String.valueOf(endDate), String.valueOf(label), String.valueOf(value), String.valueOf(descriptor),
                    String.valueOf(other) });
            Log.d("RAW_CACHE_"+_dbName, "New event Saved");
            b_save = true;

            myDB.close();

        }catch(Exception e){
            Log.d("RAW_CACHE"+_dbName, e.getMessage());
            b_save = false;
        }

        return b_save;
    }

    public boolean addEventList(List<RawDataEventStruct> evs){
        boolean b_save = false;
        SQLiteDatabase myDB = null;
        try{
            myDB = context.openOrCreateDatabase(_dbName, SQLiteDatabase.OPEN_READWRITE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS events_struct"
                    + "( key TEXT, type TEXT, startDate TEXT, endDate TEXT, label TEXT, value TEXT, descriptor TEXT, other TEXT  )");


            // The table is created before the transaction starts; after that, every delete and
            // insert in the list commits together, so a failure partway through keeps none of the
            // list.
            myDB.beginTransaction();
            for (RawDataEventStruct es : evs) {

                // Delete the same key. (so it won't duplicate values)
                String queryDel = "DELETE FROM events_struct WHERE "+"key=?";
                // Deleting per event also covers duplicates within the list: two events with key
                // "k" leave only the second one's row.
                myDB.execSQL(queryDel, new Object[]{ String.valueOf(es.key) });

                // Insert the values
                String queryInsert = "INSERT INTO events_struct VALUES" +
                        "(?, ?, ?, ?, ?, ?, ?, ? )";
                myDB.execSQL(queryInsert, new Object[]{ String.valueOf(es.key), String.valueOf(es.type),
                        String.valueOf(es.startDate), String.valueOf(es.endDate), String.valueOf(es.label),
                        String.valueOf(es.value), String.valueOf(es.descriptor), String.valueOf(es.other) });
            }
            // This must come before endTransaction, or the whole batch is rolled back.
            myDB.setTransactionSuccessful();
            myDB.endTransaction();

            Log.d("RAW_CACHE"+_dbName, "New event list Saved");
            b_save = true;

            myDB.close();

        }catch(Exception e){
            // A failed batch is rolled back and the handle closed, so no lock is left behind.
            if (myDB != null){
                if (myDB.inTransaction()) myDB.endTransaction();
                myDB.close();
            }
            Log.d("RAW_CACHE"+_dbName, e.getMessage());
            b_save = false;
        }

        return b_save;
    }

    public List<RawDataEventStruct> getEventsFromType(String type){
        try{
            SQLiteDatabase myDB = context.openOrCreateDatabase(_dbName, SQLiteDatabase.OPEN_READWRITE, null);
            myDB.execSQL("CREATE TABLE IF NOT EXISTS events_struct"
                    + "( key TEXT, type TEXT, startDate TEXT, endDate TEXT, label TEXT, value TEXT, descriptor TEXT, other TEXT  )");

            // Returns an empty list when nothing matches and null on a caught failure, so callers
            // must tell the two cases apart.
            String[] args = { type };
            List<RawDataEventStruct> evList = new ArrayList<RawDataEventStruct>();

            // The result is capped at 10 rows, and with no ORDER BY the query fixes neither which
            // rows come back nor their order.
            Cursor c = myDB.rawQuery("SELECT *"+ " FROM events_struct " + "WHERE type = ?" + " LIMIT 10", args);
            if(c == null || c.getCount() == 0){
                if (c != null) c.close();
                myDB.close();
                return evList;
            }
            while(c.moveToNext()){
                RawDataEventStruct es = new RawDataEventStruct();
                // Columns are looked up by name, so the column order in the table does not matter;
                // values that were stored from null come back as the text "null", not as Java
                // null.
                es.key = c.getString(c.getColumnIndex("key"));
                es.type = c.getString(c.getColumnIndex("type"));
                es.startDate = c.getString(c.getColumnIndex("startDate"));
                es.endDate = c.getString(c.getColumnIndex("endDate"));
                es.label = c.getString(c.getColumnIndex("label"));
                es.value= c.getString(c.getColumnIndex("value"));
                es.descriptor = c.getString(c.getColumnIndex("descriptor"));
                es.other = c.getString(c.getColumnIndex("other"));

                evList.add(es);
            }
            c.close();
            myDB.close();
            return evList;

        }catch(Exception e){
            Log.d("RAW_CACHE"+_dbName, e.getMessage());
            return null;
        }
    }

    public RawDataEventStruct getEventFromKey(String key){
        RawDataEventStruct es = null;
        SQLiteDatabase myDB = null;
        try{
            // The table is not created here. On a new database the query throws, and the method
            // closes the handle and returns null, the same as a missing key.
            myDB = context.openOrCreateDatabase(_dbName, SQLiteDatabase.OPEN_READWRITE, null);

            String[] args = { key };
            Cursor c = myDB.rawQuery("SELECT *"+ " FROM events_struct " + "WHERE key = ?", args);
            if(c == null || c.getCount() == 0){
                if (c != null) c.close();
                myDB.close();
                return null;
            }
            es = new RawDataEventStruct();
            // Only the first matching row is read; both write paths delete a key before inserting
            // it, so normally there is just one.
            c.moveToFirst();
            es.key = c.getString(c.getColumnIndex("key"));
            es.type = c.getString(c.getColumnIndex("type"));
            es.startDate = c.getString(c.getColumnIndex("startDate"));
            es.endDate = c.getString(c.getColumnIndex("endDate"));
            es.label = c.getString(c.getColumnIndex("label"));
            es.value= c.getString(c.getColumnIndex("value"));
            es.descriptor = c.getString(c.getColumnIndex("descriptor"));
            es.other = c.getString(c.getColumnIndex("other"));

            c.close();
            myDB.close();
            return es;

        }catch(Exception e){
            if (myDB != null) myDB.close();
            Log.d("RAW_CACHE"+_dbName, e.getMessage());
            return null;
        }
    }


    /**
     * Returns true whenever the statement runs, even when no row had the key; because the table is
     * created first, a call on a new database also succeeds.
     */
    public boolean deleteEventWithKey(String key){

        boolean b_save = false;
        try{
            // Delete the same key.
            SQLiteDatabase myDB = context.openOrCreateDatabase(_dbName, SQLiteDatabase.OPEN_READWRITE, null);

            myDB.execSQL("CREATE TABLE IF NOT EXISTS events_struct"
                    + "( key TEXT, type TEXT, startDate TEXT, endDate TEXT, label TEXT, value TEXT, descriptor TEXT, other TEXT  )");

            String queryDel = "DELETE FROM events_struct WHERE "+"key=?";
            myDB.execSQL(queryDel, new Object[]{ String.valueOf(key) });
            Log.d("TEST", "EVENTS: Event erased from cache.");

            myDB.close();
            b_save = true;

        }catch(Exception e){
            Log.d("RAW_CACHE"+_dbName, "Could not delete event from DB");
            Log.d("RAW_CACHE"+_dbName, e.getMessage());
        }
        return b_save;
    }

    public boolean deleteAll(){

        boolean b_save = false;
        SQLiteDatabase myDB = null;
        try{
            // The table is not created here either. On a new database the delete throws, and the
            // method closes the handle and returns false.
            myDB = context.openOrCreateDatabase(_dbName, SQLiteDatabase.OPEN_READWRITE, null);
            // With a null where clause, every row is removed and the count of removed rows is
            // returned; the table itself stays.
            int nRet = myDB.delete("events_struct", null, null);
            Log.d("RAW_CACHE"+_dbName, " All events erased from cache rows:" + nRet);
            myDB.close();
            b_save = true;
        }catch(Exception e){
            if (myDB != null) myDB.close();
            Log.d("RAW_CACHE"+_dbName, "Could not read events from DB");
            Log.d("RAW_CACHE"+_dbName, e.getMessage());
        }
        return b_save;
    }

}
