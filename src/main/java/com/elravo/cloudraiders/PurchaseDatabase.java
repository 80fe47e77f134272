/*
 * Tracks purchase orders until both the player and the server have acknowledged them. Each order
 * holds two receipt flags and is dropped once both are 1. Records live either in a list that is
 * rewritten in full to a private serialized file after each change, or in a SQLite table; the
 * constructor picks one and records the choice in the static useFileDB flag. GetInstance hands out
 * one shared instance: insertOrder adds orders, userReceivedItem and serverReceivedItem set the
 * flags, and queryAllPurchasedItems returns the next order still waiting on the user or the
 * server. Every public instance method locks on the instance.
 */
package com.elravo.cloudraiders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Keeps pending purchases until both the user and the server have received
 * them. Records are stored either in a SQLite table or in a serialized file.
 */
public class PurchaseDatabase
{

    private static final String TAG = "MC_RTKDatabase";

    /**
     * The name of the database file
     */
    private static final String DATABASE_NAME = "kingdom.db";

    /**
     * The version of the database.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The name of the table that stores the pending purchases.
     */
    private static final String PURCHASE_TABLE_NAME = "pending";

    /**
     * The columns in the purchase table in the database.
     */
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_USER_RECEIVED_COL = "userRecv";
    static final String HISTORY_SERVER_RECEIVED_COL = "serverRecv";

    /**
     * An array of all the columns for the purchase table in the database.
     */
    private static final String[] HISTORY_COLUMNS = {
            HISTORY_ORDER_ID_COL,
            HISTORY_PRODUCT_ID_COL,
            HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL,
            HISTORY_DEVELOPER_PAYLOAD_COL,
            HISTORY_USER_RECEIVED_COL,
            HISTORY_SERVER_RECEIVED_COL
    };

    /**
     * Static state shared by every caller: the lazily built instance, the open database and its
     * helper, and a count of GetInstance calls that close uses.
     */
    private static PurchaseDatabase mSingleton = null;
    private static SQLiteDatabase mDb = null;
    private static DatabaseHelper mDatabaseHelper = null;
    private static int instanceCount = 0;

    /**
     * Counts every call, including calls that return the existing instance. In SQLite mode the
     * helper therefore closes only after as many close calls as GetInstance calls.
     */
    public static PurchaseDatabase GetInstance(Context context)
    {
        instanceCount++;
        if (mSingleton != null)
        {
            return mSingleton;
        }
        else
        {
            mSingleton = new PurchaseDatabase(context);
            return mSingleton;
        }
    }
    
    /**
     * When true, every method works on fileRecords and the file cr_dbj.bin; when false, they work
     * on mDb.
     */
    private static boolean useFileDB = true;


    /**
     * Created only in file mode, by the constructor, and written to disk after each change.
     * Records returned by queryAllPurchasedItems are the same objects held here.
     */
    private static Vector<FileDBRecord> fileRecords;
    
    /**
     * One order as held in file mode. state and purchaseTime are kept as decimal strings, and
     * purchase data and signature exist only here, because the SQLite table has no columns for
     * them. As an inner class it is created inside PurchaseDatabase instance methods.
     */
    public class FileDBRecord
    {
        public String orderID;
        public String productID;
        public String developerPayload;
        public String state;
        /**
         * Both flags are 0 until userReceivedItem or serverReceivedItem sets them to 1.
         */
        public int userRecv;
        public int serverRecv;
        public String purchaseTime;
        public String mPurchaseData;
        public String mPurchaseSign;
    }
    
    /**
     * Replaces the in-memory list with the file's contents: an int count, then for each record
     * seven strings and two ints, in the exact order UpdateFile writes them, so the two methods
     * must change together. A missing file leaves the list empty. An I/O error part way through
     * keeps the records read so far.
     */
    private void ReadFile()
    {
        if(useFileDB)
        {
            // Cleared first so that a repeated read does not duplicate records.
            fileRecords.removeAllElements();
            FileInputStream in = null;
            try
            {
                in = SDLActivity.mSingleton.openFileInput( "cr_dbj.bin" );

                ObjectInputStream ois = new ObjectInputStream(in);
                int count = ois.readInt();
                for(int i = 0; i < count; i++)
                {
                    FileDBRecord x = new FileDBRecord();
                    x.orderID = (String)ois.readObject();
                    x.productID = (String)ois.readObject();
                    x.developerPayload = (String)ois.readObject();
                    x.state = (String)ois.readObject();
                    x.userRecv = ois.readInt();
                    x.serverRecv = ois.readInt();
                    x.purchaseTime = (String)ois.readObject();
                    x.mPurchaseData = (String)ois.readObject();
                    x.mPurchaseSign = (String)ois.readObject();
                    fileRecords.add( x );
                }
                ois.close();
                in.close();
            }
            catch (FileNotFoundException e1) 
            {
                e1.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            catch( ClassNotFoundException e )
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Overwrites cr_dbj.bin with the whole list, count first, then each record's fields in the
     * order ReadFile expects. A write failure is only logged, which leaves the in-memory list as
     * the newer copy.
     */
    private void UpdateFile()
    {
        if(useFileDB)
        {
            FileOutputStream out = null;
            try
            {
                out = SDLActivity.mSingleton.openFileOutput( "cr_dbj.bin", Context.MODE_PRIVATE );
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeInt( fileRecords.size() );
                for( FileDBRecord x : fileRecords )
                {
                    oos.writeObject(x.orderID);
                    oos.writeObject(x.productID);
                    oos.writeObject(x.developerPayload);
                    oos.writeObject(x.state);
                    oos.writeInt(x.userRecv);
                    oos.writeInt(x.serverRecv);
                    oos.writeObject(x.purchaseTime);
                    oos.writeObject(x.mPurchaseData);
                    oos.writeObject(x.mPurchaseSign);
                }
                oos.flush();
                out.flush();
                oos.close();
                out.close();
            }
            catch (FileNotFoundException e1) 
            {
                e1.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }
    

    /**
     * The database helper used to create and open the database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            // Version 2 is passed to SQLiteOpenHelper, which calls onCreate for a new file and
            // onUpgrade when a stored database has a lower version.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createPurchaseTable(db);
            IntLog.d(TAG, "DatabaseHelper onCreate");
        }

        /**
         * Creates the tables in the database.
         * 
         * @param db the SQLite database.
         */
        private void createPurchaseTable(SQLiteDatabase db)
        {
            // The order id is the primary key, so insertOrder's replace overwrites an existing row
            // with the same id instead of adding a second one.
            db.execSQL("CREATE TABLE " + PURCHASE_TABLE_NAME + "("
                    + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                    + HISTORY_STATE_COL + " INTEGER, "
                    + HISTORY_PRODUCT_ID_COL + " TEXT, "
                    + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + HISTORY_PURCHASE_TIME_COL + " INTEGER, "
                    + HISTORY_USER_RECEIVED_COL + " INTEGER, "
                    + HISTORY_SERVER_RECEIVED_COL + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            IntLog.d(TAG, "DatabaseHelper onUpgrade");
            // The table is dropped and rebuilt only when the target version is not 2. With
            // DATABASE_VERSION at 2, an upgrade keeps the existing rows.
            if (newVersion != 2) {
                IntLog.d(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_TABLE_NAME);
                createPurchaseTable(db);
            }
        }
    }

    /**
     * Creates a new PurchaseDatabase object.
     * 
     * @param context the context of the owning application object.
     */
    private PurchaseDatabase(Context context)
    {
        // File mode is forced by the TMARKET namespace, by an existing rtk_db.bin, or by a
        // SQLiteException while opening the database.
        if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET)
        {
            useFileDB = true;
        }
        
        mDatabaseHelper = new DatabaseHelper(context);
        try
        {
            // The file is opened only to test that it exists and is closed at once; if it exists,
            // the class switches to file mode.
            FileInputStream in = context.openFileInput( "rtk_db.bin" );
            in.close();
            useFileDB = true;
        }
        catch (FileNotFoundException ex)
        {
            //normal situation
        } catch (IOException e) {
            e.printStackTrace();
        }
        try
        {
            if(!useFileDB)
            {
                // The writable database is opened only outside file mode. If opening it throws,
                // the class falls back to the file.
                mDb = mDatabaseHelper.getWritableDatabase();
            }
        }
        catch (SQLiteException e)
        {
            useFileDB = true;
        }
        if(useFileDB)
        {
            // The list must exist before ReadFile runs, because ReadFile clears it first; its
            // initial capacity is 10.
            fileRecords = new Vector<FileDBRecord>(10);
            ReadFile();
        }
    }

    /**
     * Only SQLite mode counts down, and the helper closes when the count reaches zero: two
     * GetInstance calls need two close calls. In file mode nothing is released.
     */
    public void close()
    {
        synchronized (this) {
            if(!useFileDB)
            {
                instanceCount--;
                if (instanceCount == 0)
                {
                    mDatabaseHelper.close();
                }
            }
        }
    }
    

    static final boolean DEBUG = false;

    /**
     * Inserts a new order in the database. 
     * 
     * @param orderId the order id of the purchase.
     * @param productId the id of the product.
     * @param state the purchase state of the item.
     * @param purchaseTime the purchase time of the order.
     * @param developerPayload the developer provided "payload" for the purchase.
     * @param purchaseData the purchase data.
     * @param purchaseSign the purchase signature.
     */
    public void insertOrder(String orderId, String productId, Consts.PurchaseState state,
            long purchaseTime, String developerPayload, String purchaseData, String purchaseSign )
    {
        // File mode appends without checking for an existing order id, so a repeated id produces
        // two records; it then rewrites the file. Both receipt flags start at 0.
        synchronized (this)
        {
            if(useFileDB)
            {
                FileDBRecord x = new FileDBRecord();
                x.orderID = orderId;
                x.productID = productId;
                x.developerPayload = developerPayload;
                // Stored as the enum ordinal in text: the first constant becomes "0", and a
                // purchaseTime of 1500 becomes "1500".
                x.state = ""+state.ordinal();
                x.userRecv = 0;
                x.serverRecv = 0;
                x.purchaseTime = ""+purchaseTime;
                x.mPurchaseData = purchaseData;
                x.mPurchaseSign = purchaseSign;
                fileRecords.add( x );
                UpdateFile();
            }
            else
            {
                ContentValues values = new ContentValues();
                //Note: if the order ID is duplicate, it will replace the old order ID
                values.put(HISTORY_ORDER_ID_COL, orderId);
                values.put(HISTORY_PRODUCT_ID_COL, productId);
                values.put(HISTORY_STATE_COL, state.ordinal());
                values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
                values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
                values.put(HISTORY_USER_RECEIVED_COL, 0);
                values.put(HISTORY_SERVER_RECEIVED_COL, 0);
                // The row is written with both flags at 0, so replacing an existing order also
                // resets its receipt state.
                mDb.replace(PURCHASE_TABLE_NAME, null /* nullColumnHack */, values);
            }
        }
    }

    /**
     * User has received the item
     * 
     * @param orderID 
     */
    public void userReceivedItem(String orderID)
    {
        synchronized (this)
        {
            if(useFileDB)
            {
                String productID;
                int userRecv = 0;
                int serverRecv = 0;
                
                FileDBRecord row = null;
                // Marks the first record with this id whose user flag is still 0, and skips
                // records already marked. A second call for the same id therefore finds nothing
                // unless a duplicate record exists.
                for( FileDBRecord x : fileRecords )
                {
                    if(x.orderID.equals( orderID ))
                    {
                        if(x.userRecv == 0)
                        {
                            x.userRecv = 1;
                            row = x;
                            break;
                        }
                    }
                }
                
                // The file is rewritten even when no record changed.
                UpdateFile();
                if(row == null)
                    return;
                
                productID = row.productID;
                userRecv = row.userRecv;
                serverRecv = row.serverRecv;
                
                // A record the server has already confirmed now has both flags at 1 and is
                // removed. Otherwise it stays and waits for serverReceivedItem.
                if (userRecv == 1 && serverRecv == 1)
                {
                    fileRecords.remove( row );
                    UpdateFile();
                }
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put(HISTORY_USER_RECEIVED_COL, 1);
                // SQLite mode sets the flag, then reads the row back to get both flags. For an
                // unknown id the update changes nothing, the query finds no row, and the method
                // returns.
                mDb.update(PURCHASE_TABLE_NAME, values,
                        HISTORY_ORDER_ID_COL + "=?", new String[] {orderID});
                
                String productID = "";
                int userRecv = 0;
                int serverRecv = 0;
                

                Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS,
                        HISTORY_ORDER_ID_COL + "=?", new String[] {orderID}, null, null, null, null);
    
                if (cursor != null)
                {
                    if (cursor.moveToNext())
                    {
                        productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                        userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                        serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                    }
                    else
                    {
                        cursor.close();
                        return;
                    }
                    cursor.close();
                    // The row is deleted only when both flags are 1.
                    if (userRecv == 1 && serverRecv == 1)
                    {
                        mDb.delete(PURCHASE_TABLE_NAME,
                                HISTORY_ORDER_ID_COL + "=?", new String[] {orderID});
                    }
                    
                }                
            }
        }
    }

    /**
     * Server has received the item
     * 
     * @param orderID 
     */
    public void serverReceivedItem(String orderID)
    {
        // Mirrors userReceivedItem for the server flag: it marks the first matching record whose
        // serverRecv is 0, rewrites the file, and removes the record when the user flag is already
        // 1.
        synchronized (this)
        {
            if(useFileDB)
            {
                String productID;
                int userRecv = 0;
                int serverRecv = 0;
                
                FileDBRecord row = null;
                for( FileDBRecord x : fileRecords )
                {
                    if(x.orderID.equals( orderID ))
                    {
                        if(x.serverRecv == 0)
                        {
                            x.serverRecv = 1;
                            row = x;
                            break;
                        }
                    }
                }
                
                UpdateFile();
                
                if(row == null)
                    return;
                
                productID = row.productID;
                userRecv = row.userRecv;
                serverRecv = row.serverRecv;
                
                if (userRecv == 1 && serverRecv == 1)
                {
                    fileRecords.remove( row );
                    UpdateFile();
                }
            }
            else
            {
                // Sets serverRecv for the id, reads the row back, and deletes it when userRecv was
                // already 1.
                ContentValues values = new ContentValues();
                values.put(HISTORY_SERVER_RECEIVED_COL, 1);
                mDb.update(PURCHASE_TABLE_NAME, values,
                        HISTORY_ORDER_ID_COL + "=?", new String[] {orderID});
                
                String productID = "";
                int userRecv = 0;
                int serverRecv = 0;
                

                Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS,
                        HISTORY_ORDER_ID_COL + "=?", new String[] {orderID}, null, null, null, null);
    
                if (cursor != null)
                {
                    if (cursor.moveToNext())
                    {
                        productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                        userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                        serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                    }
                    else
                    {
                        cursor.close();
                        return;
                    }
                    cursor.close();
                    if (userRecv == 1 && serverRecv == 1)
                    {
                        mDb.delete(PURCHASE_TABLE_NAME,
                                HISTORY_ORDER_ID_COL + "=?", new String[] {orderID});
                    }
                    
                }                
            }
        }
    }

    /**
     * Gets the first purchase not yet received by the user (or by the server).
     * 
     * @return the record, or null if there is none
     */
    public FileDBRecord queryAllPurchasedItems(boolean updateUser)
    {
        // With updateUser true it picks the first record whose userRecv is 0; with false, the
        // first whose serverRecv is 0. Records are checked in list order or cursor order.
        synchronized (this)
        {
            if(useFileDB)
            {
                for( FileDBRecord x : fileRecords )
                {
                    if( ( (updateUser && x.userRecv == 0) 			//found item for user update
                      || (!updateUser && x.serverRecv == 0) ) ) 	//found item for server update
                    {
                        // Returns the stored object itself, so a caller's changes to it alter the
                        // list, but they reach the file only on the next UpdateFile.
                        return x;
                    }
                }
                
                return null;
            }
            // The scan stops at the first matching row and leaves the cursor there, so the record
            // can be read from that position.
            Cursor cursor = mDb.query(PURCHASE_TABLE_NAME, HISTORY_COLUMNS,
                    null, null, null, null, null);
            boolean goodCursor = false;
            while (cursor != null && cursor.moveToNext() )
            {
                if( ( (updateUser && cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL)) == 0) 			//found item for user update
                 || (!updateUser && cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL)) == 0) ) ) 	//found item for server update
                {
                    goodCursor = true;
                    break;
                }
            }
            
            // When no row matches, the cursor is closed and the method returns null.
            if (!goodCursor && cursor != null)
            {
                cursor.close();
                cursor = null;
            }
            if(cursor != null)
            {
                // Purchase data and signature stay null, because the table has no such columns.
                // state and purchaseTime are read as text from INTEGER columns, so 2 becomes "2".
                FileDBRecord x = new FileDBRecord();
                x.orderID = cursor.getString(cursor.getColumnIndex("_id"));
                x.productID = cursor.getString(cursor.getColumnIndex(HISTORY_PRODUCT_ID_COL));
                x.developerPayload = cursor.getString(cursor.getColumnIndex(HISTORY_DEVELOPER_PAYLOAD_COL));
                x.state = cursor.getString(cursor.getColumnIndex(HISTORY_STATE_COL));
                x.userRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_USER_RECEIVED_COL));
                x.serverRecv = cursor.getInt(cursor.getColumnIndex(HISTORY_SERVER_RECEIVED_COL));
                x.purchaseTime = cursor.getString(cursor.getColumnIndex(HISTORY_PURCHASE_TIME_COL));
                
                cursor.close();
                return x;
            }
            return null;
        }
    }

}
