/*
 * Keeps authentication policies as JSON text in one SQLite table, EASYAUTH_POLICY, whose rows
 * carry a user_key, the policy and an auth_yn flag that marks the active row. loadPolicy reads the
 * policy of the row flagged 'Y' and wraps its parsed JSON in an EasyAuthMemberVO. insertPolicy
 * first clears the flag on every row and then adds the new row as 'Y', so the newest registration
 * becomes the active one. Every query method opens its own database handle and closes it before
 * returning.
 */
package kr.co.talsalin.easyauth.policy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;

public class PolicyDbHelper extends SQLiteOpenHelper {
	
	public PolicyDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public EasyAuthMemberVO loadPolicy(){
		
		SQLiteDatabase db		= getReadableDatabase();
		String query			= "SELECT policy FROM EASYAUTH_POLICY "
												+ " WHERE auth_yn = 'Y' ";
		Cursor cursor			= db.rawQuery(query, null);
		
		String policy			= "";
		// If several rows are flagged 'Y', the last one read wins; if none are, policy stays empty
		// and the VO gets a null JSONObject.
		while(cursor.moveToNext()){
			policy				= cursor.getString(0);
		}
		cursor.close();
		db.close();
		
		JSONObject jsonObject	= null;
		// getString returns null for a NULL column, hence the null check; a parse failure below
		// also leaves jsonObject null.
		if(policy != null && !policy.isEmpty()){
			try {
				jsonObject		= new JSONObject(policy);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return new EasyAuthMemberVO(jsonObject);
	}
	
	public int countPolicies(String userKey){
		
		SQLiteDatabase db		= getReadableDatabase();
		String query			= "SELECT policy FROM EASYAUTH_POLICY "
												+ " WHERE user_key = ? ";
		Cursor cursor			= db.rawQuery(query, new String[] {String.valueOf(userKey)});
		int count				= cursor.getCount();
		cursor.close();
		db.close();
		
		return count;
	}
	
	public void insertPolicy(String userKey, String policy){
		
		// updateAuthYn has no WHERE clause, so this sets every existing row to 'N'; it must run
		// before the insert, or the new row would be reset too.
		updateAuthYn("N");	// 다른 유저 N. 
		
		SQLiteDatabase db		= getWritableDatabase();
		
		StringBuilder sb = new StringBuilder();
		sb.append("      ? ");
		sb.append("    , ? ");
		
		String query			= "INSERT INTO EASYAUTH_POLICY ( "
												+ "      user_key "
												+ "    , policy "
												+ "    , auth_yn "
												+ ") VALUES ( "
												+ sb.toString()
												+ "    , 'Y' "
												+ ")";
		// String.valueOf turns a null argument into the text "null", so a null key or policy is
		// stored as that word rather than as NULL.
		db.execSQL(query, new Object[] {String.valueOf(userKey), String.valueOf(policy)});
		db.close();
	}
	
	public void updateAuthYn(String authYn){
		
		SQLiteDatabase db		= getWritableDatabase();
		
		String authYnStr			= "      auth_yn = ? ";
		String query			= "UPDATE EASYAUTH_POLICY SET "
												+ authYnStr;
		db.execSQL(query, new Object[] {String.valueOf(authYn)});
		db.close();
	}
	
	public void updatePolicy(String userKey, String policy){
		
		SQLiteDatabase db		= getWritableDatabase();
		
		String policyStr		= "      policy = ? ";
		String cond				= " WHERE user_key = ? ";
		String query			= "UPDATE EASYAUTH_POLICY SET "
												+ policyStr 
												+ cond;
		db.execSQL(query, new Object[] {String.valueOf(policy), String.valueOf(userKey)});
		db.close();
	}
	
	/**
	 * Unlike insertPolicy, this leaves other rows' flags alone, so setting 'Y' here can leave more
	 * than one active row.
	 */
	public void updatePolicyAndAuthYn(String userKey, String policy, String authYn){
		
		SQLiteDatabase db		= getWritableDatabase();
		
		String policyStr		= "      policy = ? ";
		String authYnStr			= "    , auth_yn = ? ";
		String cond				= " WHERE user_key = ? ";
		String query			= "UPDATE EASYAUTH_POLICY SET "
												+ policyStr 
												+ authYnStr
												+ cond;
		db.execSQL(query, new Object[] {String.valueOf(policy), String.valueOf(authYn), String.valueOf(userKey)});
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE EASYAUTH_POLICY ( ");
		sb.append("      _id INTEGER PRIMARY KEY AUTOINCREMENT ");
		sb.append("    , user_key TEXT ");
		sb.append("    , policy TEXT");
		sb.append("    , auth_yn varchar(1)");
		sb.append(")");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every stored policy with it.
		db.execSQL("DROP TABLE EASYAUTH_POLICY");
		onCreate(db);
	}
}
