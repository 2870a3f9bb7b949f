/*
 * Checks that the installed APK matches what a server expects and then produces a client value for
 * the caller. Static state is shared by every instance: the APK path, a 40-character SHA-256
 * prefix over entries whose extension is .dex, .so or found in the license string, their byte
 * count, the server URL and any init error. initialize fills that state and falls back to
 * initFallback and findApkPath when it cannot. runVerification waits for
 * ClientInitializer.hashReady and loads the application ID asset to get the server URL. It then
 * either accepts a pass-through reply, or loads or registers a device ID, calls requestToken and
 * asks the native NDK module for the client value, which getToken and buildResultString expose
 * afterwards.
 */
package com.aldetor.velneren.android.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import app.velneren.request.ApplicationIdMessage;
import app.velneren.request.ApplicationInfo2;
import app.velneren.request.AuthToken;
import app.velneren.request.AuthTokenInfo;
import app.velneren.request.VelnerenRequest;
import app.velneren.request.DeviceIdMessage;
import app.velneren.request.ReqDeviceIdInfo;
import app.velneren.request.SecureSession;

import pki.crypto.Base64Util;
import pki.crypto.PkiProvider;

import com.normerio.hsjpki.toolkit.HSJUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AapClient {
	/**
	 * Static, so setDebugEnabled on any instance turns debugLog output on or off for every
	 * instance in the process.
	 */
	public static boolean debugEnabled = false;
	public static boolean ready= true;
	/**
	 * Prefix of every request URL. It stays empty until loadApplicationId parses the application
	 * ID, and a non-empty value is how loadApplicationId knows it has already run.
	 */
	private static String serverUrl ="";
    private static String applicationId ="";
    /**
     * Suffix appended to hashTargets. The leading comma places each extension at an index above
     * zero, which the indexOf test in computeApkHash requires.
     */
    private static String hashTargetExtensions = "," +".dex"+","+".so" ;
    /**
     * Either the license string starting with "hash_target:" or "X", followed by the extension
     * suffix, e.g. "X,.dex,.so".
     */
    private static String hashTargets = "";
	/**
	 * readApplicationIdAsset returns this value instead of reading the asset when it is longer
	 * than 50 characters.
	 */
	public static String cachedApplicationId = null;
	/**
	 * Total bytes fed to the digest by the last computeApkHash run. requestToken compares it with
	 * the length carried in the token.
	 */
	private static int hashedByteCount=0;
	/**
	 * initialize and initFallback treat a length above 20 as "already computed" and skip
	 * rehashing, so the hash is computed once per process.
	 */
	private static String appHash = "";
	private static String appPath = "";
	/**
	 * Empty after a clean run. Otherwise it holds "NEO_002", "NEO_002:" plus a message, or an
	 * exception text; requestToken reports any of these and fails.
	 */
	private static String initError = "";
	/**
	 * Base64 text of a device-ID message, either read from DeviceID.aap or set by requestDeviceId.
	 */
	private String deviceId = "";
	private String userKey = "";
	/**
	 * Holds the base64 token body after requestToken, or the application ID on the pass-through
	 * path.
	 */
	private String token = null;
	private String clientValue = null;
	/**
	 * Base64 of the request's client nonce, stored only after every check in requestToken passes.
	 * It is then handed to the native client-value call.
	 */
	private String clientSeed = "";
	/**
	 * Copied from the token's service-ID field and passed to NDK.genClientValue.
	 */
	private String verifyKey = "";


	private void logTimings(final long t1, final long t2, final long t3, final long t4) {
		StringBuilder sb = new StringBuilder();
		sb.append(t2 - t1);
		sb.append(",");
		sb.append(t4 - t3);
		String s = sb.toString();
	}

	/**
	 * Only constructs a ClientInitializer with the context; runVerification later polls
	 * ClientInitializer.hashReady before it proceeds.
	 */
	public static void start(Context context) {
		new ClientInitializer(context);
	}

	/**
	 * APK 내 해시 대상 확장자 파일들의 SHA-256 해시(앞 40자)와 총 바이트 수를 계산하는 Routine
	 * @param apkFullName: 해시계산 대상 APK 파일 경로
	 */
	private static void computeApkHash(String apkFullName) throws Exception {
		File apkFile=null;
		try{
			apkFile= new File(apkFullName);
		}catch (Exception e){
			throw new Exception("apkZipHashProcess() exception new File("+apkFullName+"):"+e.toString());
		}
		MessageDigest hashData=null;
		try {
			hashData = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("apkZipHashProcess() exception MessageDigest.getInstance(\"SHA-256\"):"+e.toString());
		}

		ZipFile apkZip =null;
		StringBuffer hashTargetList = new StringBuffer();
		try {
			// Entries are collected into a TreeMap keyed by name, so they are hashed in sorted
			// name order and the digest does not depend on the order the ZIP lists them.
			Map<String, ZipEntry> elements = new TreeMap<String, ZipEntry>();
			for (ZipEntry e : Collections.list((apkZip = new ZipFile(apkFile)).entries())) {
				elements.put(e.getName(), e);
			}
			InputStream is = null;
			int totalSize=0;
			for (ZipEntry ze : elements.values()) {
				String fileExt =getFileExtension(ze.getName());
				// The extension must sit at index 1 or later in hashTargets. With "X,.dex,.so" a
				// ".dex" entry is found at index 2 and hashed, while ".png" gives -1 and a name
				// without a dot gives "no_extension_01"; both are skipped.
				if(hashTargets.indexOf(fileExt)<1){
					continue;
				}
				is = apkZip.getInputStream(ze);
				int bytesRead;
				int ihashTargetTotalSize=0;
				byte[] buffer = new byte[4096];
				// Every matching entry streams in 4096-byte chunks into one shared digest, so the
				// final hash covers all matching entries concatenated in name order.
				while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
					hashData.update(buffer, 0, bytesRead);
					ihashTargetTotalSize=ihashTargetTotalSize+bytesRead;
				}
				is.close();
				totalSize=totalSize+ihashTargetTotalSize;
				// Each logged line reads name:extension:bytes, e.g. "classes.dex:.dex:2048".
				hashTargetList.append(ze.getName());
				hashTargetList.append(":"+fileExt);
				hashTargetList.append(":"+ihashTargetTotalSize);
				hashTargetList.append("\n");
			}
			apkZip.close();
			apkZip=null;
			// The byte count is published before the digest is finished, so if the substring below
			// throws, hashedByteCount changes while appHash keeps its previous value.
			hashedByteCount =  totalSize;
			Log.d("VELNEREN VELNEREN_HASH_TARGET_LIST", hashTargetList.toString());
			Log.d("VELNEREN VELNEREN_HASH_TARGET_SIZE", ""+ hashedByteCount);
			byte[] hashBytes = hashData.digest();
			try {
				// Only the first 40 characters of the bin2str text are kept; requestToken compares
				// this prefix with the hash the server sends.
				appHash = HSJUtil.bin2str(hashBytes).substring(0, 40);
				Log.d("VELNEREN VELNEREN_HASH_RESULT(SHA256 sub40)", ""+appHash);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("VELNEREN apkZipHashProcess", "exception HSJUtil.bin2str:["+hashBytes+"]");
			}
		} catch (IOException e) {
			// On an I/O failure the ZIP is closed quietly and the error is rethrown as a plain
			// Exception, which initialize and initFallback catch and record.
			if(apkZip!=null){
				try {apkZip.close();} catch (IOException e1) {}
			}
			throw new Exception("apkZipHashProcess() exception IOException:"+e.toString());
		}
	}


	/**
	 * Output depends on debugEnabled; the direct Log.d and Log.e calls elsewhere in the class log
	 * regardless of it.
	 */
	public static void debugLog(String tag, String s){
		if (debugEnabled) {
			Log.d(tag, s);
		}
	}

	/**
	 * VELNEREN 받아오는 Routine
	 * @return error code and set Token.
	 */
	private int requestToken(final Context context) throws Exception{

		String packageName = context.getPackageName();
		String strSDK=this.applicationId;
		String strUserID2=this.userKey;
		String strDeviceID=this.deviceId;

		String os = "Android";
		String DeviceID = strDeviceID;
		String osVersion = Build.VERSION.RELEASE;

		// The user-ID slot of the request gets a fixed string of zeros, while the user key read
		// from the info file goes into the service-ID slot.
		String userID = "0000000000";
		String seviceID = strUserID2;

		//Step1. Make Request Message
		VelnerenRequest req = new VelnerenRequest(os, osVersion, userID, seviceID);
		// Each library step returns 0 on success. Any other code aborts, with that step's error
		// log in the message.
		int res = req.makeTokenMsg(strSDK,DeviceID);
		if(res != 0){
			throw new Exception("RequestProcess ResCode:" + res + ",ResData" + req.getErrorLog());
		}
		byte[] requestMsg = req.getMessage();

		//Step2. Make Request-Data
		SecureSession sg = new SecureSession();
		// The session is set up with the public key held by the request object, so the request
		// message must be built first.
		res = sg.init(req.getVelnerenPublicKey());
		if (res != 0) {
			throw new Exception("MakeMessage init ResCode:" + res + ",ResData" + sg.getErrorLog());
		}
		res =  sg.makeRequest(requestMsg);
		if (res != 0) {
			throw new Exception("MakeMessage makeRequestData ResCode:" + res + ",ResData" + sg.getErrorLog());
		}
		byte[] byRequestData = sg.getRequestData();

		//Step3.Http send/receive
		String addr = serverUrl+"client_request.jsp?command=device_token&req_data="+HSJUtil.bin2str(byRequestData);
		byte[] byResponseData = HttpUtil.fetchUrl(addr,8);
		debugLog("VELNEREN", "AAPProcess:" + "Http res size=" +  byResponseData.length);
		String strResData=new String(byResponseData);
		// A body beginning with "ERROR" is a server refusal and becomes the exception message
		// unchanged.
		if(strResData.indexOf("ERROR")==0){
			throw new Exception(new String(byResponseData));
		}

		// Step4. Process Response Data
		res = sg.parseResponse(byResponseData);
		if ( res != 0 ) {
			throw new Exception("MakeMessage parseResponseData ResCode:" + res + ",ResData" + sg.getErrorLog());
		}
		// parseResponse checks only the envelope. The server's own result code is read separately,
		// and anything but 0 fails with the response text.
		int iServerResultCode = sg.getErrorCode();

		// Step5. Verify
		if (iServerResultCode == 0) {
			int result = req.verifyToken(sg.getResponseData());
			if (result != 0) {
				throw new Exception("MakeMessage verifyToken ResCode:" + result + ",ResData" + req.getErrorLog());
			}
		} else {
			throw new Exception("MakeMessage ServerResultCode:" + iServerResultCode + ",ResData" + new String(sg.getResponseData()));
		}

		// Step6. Return Token , Clien Nonce
		this.token = HSJUtil.encodeB64(sg.getResponseData());
		String serverHash="";
		int serverLength=0;
		// The token fields are reused: user name carries the expected hash, user ID the expected
		// byte count as decimal text, and service ID the verify key. A non-numeric user ID fails
		// here with a fixed escaped message plus the server text.
		try {
			AuthToken at = new AuthToken();
			at.parse(sg.getResponseData());
			AuthTokenInfo ati = at.getAuthTokenInfo();
			serverHash = ati.getUserName();
			serverLength = Integer.parseInt(ati.getUserId());
			this.verifyKey =  ati.getServiceId();
		}catch(Exception e){
			e.printStackTrace();
			String strErrMsg = "";
			strErrMsg = "\uc571 \uc704\ubcc0\uc870 \uac80\uc99d \uc624\ub958\uc785\ub2c8\ub2e4.\n" + "SERVER MESSAGE:" + new String(sg.getResponseData());
			throw new Exception(strErrMsg);
		}

		try{
			// This fixed hash and length pair sends a pass-through report and returns 1, skipping
			// every local comparison. runVerification then makes a random client value instead of
			// calling the native module.
			if(serverHash.equals("0000000000000000000000000000000000000000")&&serverLength==1000){
				String resCode = "00";
				ReportClient.sendReport(context, ReportClient.TYPE_PASS_THRU,this.applicationId ,this.token ,resCode,appHash, ""+hashedByteCount);
				return 1;
			}
			else{
				// Init errors are checked before the hash so a failed hashing run is reported with
				// its cause rather than as a mismatch. The length check below catches the
				// "NEO_002:..." text and exception strings that initFallback stores.
				if(this.initError.equals("NEO_001")){
					String strErr = "31";
					ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId,token,strErr,"GetPath",appPath);
					throw new Exception("ERROR:\uc571 \uc704\ubcc0\uc870 \uac80\uc99d \uc624\ub958\uc785\ub2c8\ub2e4.[AAP999]\n\uacbd\ub85c \uac80\uc0c9 \uc624\ub958\uc785\ub2c8\ub2e4.");
				}
				if(this.initError.equals("NEO_002")){
					String strErr = "32";
					ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId,token,strErr,"CalcHash",appPath+":"+this.initError);
					throw new Exception("ERROR:\uc571 \uc704\ubcc0\uc870 \uac80\uc99d\uc624\ub958\uc785\ub2c8\ub2e4.[AAP999]\n\ud574\uc26c \uc218\ud589 \uc624\ub958:["+appPath+"]");
				}
				if(this.initError.length()>1){
					String strErr = "32";
					ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId,token,strErr,"CalcHash",appPath+":"+this.initError);
					throw new Exception("ERROR:\uc571 \uc704\ubcc0\uc870 \uac80\uc99d\uc624\ub958\uc785\ub2c8\ub2e4.[AAP999]\n\ud574\uc26c \uc218\ud589 \uc624\ub958:["+this.initError+"]");
				}

				// The hash is compared before the length, so when both differ only the AAP202
				// error is raised. The report detail reads
				// localBytes:localHash:serverBytes:serverHash, e.g. "2048:ab12...:2048:cd34...".
				if(appHash.equals(serverHash)==false){
					debugLog("CHANGE", "HASH error. " + "TOKEN=" + serverHash+",APP:"+appHash);
					debugLog("CHANGE", "LENGTH error. " + "TOKEN=" + serverLength+",APP:"+ hashedByteCount);

					String strErr = "30";
					String strVerifyToken = hashedByteCount+":"+appHash+":"+serverLength+":"+ serverHash;
					ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId,token,strErr,"CompToken",strVerifyToken);
					throw new Exception("ERROR:\uc704\ubcc0\uc870\uac80\uc99d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.(AAP202)\r\n" + "TOKEN=" + serverHash+"("+serverLength+")"+",APP:"+appHash+"("+hashedByteCount+")");
				}
				// Reached only when the hashes match; the byte count must then also equal the
				// server's length, or AAP203 is raised.
				if(this.hashedByteCount != serverLength){
					debugLog("CHANGE", "LENGTH error. " + "TOKEN=" + serverLength+",APP:"+ hashedByteCount);
					String strErr = "30";
					String strVerifyToken = hashedByteCount+":"+appHash+":"+serverLength+":"+ serverHash;
					ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId,token,strErr,"CompToken",strVerifyToken);
					throw new Exception("ERROR:\uc704\ubcc0\uc870\uac80\uc99d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.(AAP203)\r\n" + "TOKEN=" + serverLength+",APP:"+ hashedByteCount);
				}
			}

		}catch(Exception e){
			// Messages beginning "ERROR:", raised above, pass through unchanged. Anything else,
			// such as a failing report call, is reported as EXC01 with its text cut to 90
			// characters and wrapped as AAP204.
			e.printStackTrace();
			String strException = e.toString();
			if(strException.length()>90) strException = strException.substring(0, 90);
			if(String.valueOf(e.getMessage()).startsWith("ERROR:"))throw e;
			String strErr = "30";
			ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId,token,strErr,"EXC01",strException);
			throw new Exception("ERROR:\uc704\ubcc0\uc870\uac80\uc99d\uc774 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.(AAP204)\r\n"+ "verify hash error:"+e.toString());
		}


		//Step7. Return Client_nonce
		this.clientSeed = HSJUtil.encodeB64(req.getClientNonce());
		HSJUtil.encodeB64(req.getEncClientNonce());


		return 0;
	}

    /**
     * Builds a new GMT+9 formatter with pattern yyyyMMddHHmmss on each call; formatDate uses it
     * for the user-info string.
     */
    private SimpleDateFormat createTimestampFormat() {
        TimeZone timeZone = TimeZone.getTimeZone("GMT+9");
        String pattern = "yyyyMMddHHmmss";
        return createDateFormat(timeZone, pattern);
    }

    /*
     * Fallback initialization: resolves the APK path another way and hashes it.
    */
	public static void initFallback(final Context context){
		try{
			debugLog("VELNEREN AAPINIT2", "11. start---");
			String  strAppFullName="";
			// initError is cleared first, so an error stored by initialize just before calling
			// here is replaced by whatever this run records.
			initError = "";
			// Nothing is redone when a hash is already stored.
			if(appHash.length()>20){
				debugLog("AAPINIT2", "return");
				return;
			}
			String  strPackageName = context.getPackageName();
			debugLog("AAPINIT2", "12.strPackageName:[" + strPackageName + "]");
			String neolook01=AppUtils.getApkPath(strPackageName);
			if(neolook01==null){
				neolook01="";
			}
			// The getApkPath result is used only when the package name starts exactly at index 18.
			// The text from index 8 onward then becomes the path; otherwise findApkPath picks one
			// of the /data/app candidates.
			if(neolook01.indexOf(strPackageName)!=18){
				debugLog("AAPINIT2", "13.AAPProcess:" + "neolook01:" + neolook01);
				strAppFullName=findApkPath(context);
			}
			else{
				strAppFullName=neolook01.substring(8,neolook01.length());
			}

			appPath = strAppFullName;
			NDK ndk = NDK.getInstance();
			debugLog("AAPINIT2", "14.strAppFullName:[" + strAppFullName + "]");
			// Unlike initialize, this path passes the APK path to the native module before
			// hashing, so the module gets it even when hashing fails.
			ndk.setClientRes("package:" + strAppFullName);
			debugLog("AAPINIT2", "15.strAppFullName:[" + strAppFullName + "]");
			debugLog("AAPINIT2", "AAPProcess.strInitAppPath:[" + appPath + "]");
			try {
				computeApkHash(strAppFullName);
			} catch (Exception e) {
				Log.e("VELNEREN AAPINIT2", e.toString());
				String strTemp = e.toString();
				// Messages over 200 characters are cut and have their line breaks turned into
				// spaces; shorter ones keep them. The "NEO_002:" prefix makes requestToken fail
				// through its length check.
				if (strTemp.length() > 200)
					strTemp = strTemp.substring(0, 200).replaceAll("\r\n", " ").replaceAll("\n", " ");
				initError = "NEO_002:" + strTemp;
			}
		}catch(Exception ei){
			// Any other failure stores the raw exception text, which requestToken also treats as
			// an init error.
			Log.e("VELNEREN AAPINIT2", "i2 Excption:[" + ei.toString() + "]");
			initError = ei.toString();
		}
	}

	private static void trace(String msg){
	}

	private static void loadApplicationId(final Context context) throws Exception{
		// serverUrl is set only here, so the asset is parsed once per process.
		if(serverUrl.length()>0){
		    //이미 로드되어 있으면...
		   return;
		}
        try {
            // The asset holds base64 text, which is decoded and parsed into an
            // ApplicationIdMessage; its app-path field becomes serverUrl.
            applicationId = AapClient.readApplicationIdAsset(context);
			ApplicationIdMessage appIDMsg = new ApplicationIdMessage();
			appIDMsg.parseBytes(Base64Util.decodeBase64(applicationId));
			ApplicationInfo2 appInfo = appIDMsg.getAppInfo();
			serverUrl = appInfo.getAppPath();
			String strPackageName = context.getPackageName();
			String strPackageNameChk = appInfo.getAppVersion();
		    // The app-version field must equal this package name, otherwise loading fails.
		    if (strPackageName.equals(strPackageNameChk) == false) {
				Log.d("VELNEREN AAPProcess" , "AID PackageName error. " + strPackageName + ":" + strPackageNameChk);
				throw new Exception("AID PackageName error. " + strPackageName + ":" + strPackageNameChk);
			}
			String appLicense = appInfo.getAppLicense();
			// A license field starting with "hash_target:" supplies extra extensions to hash; any
			// other value leaves only .dex and .so, e.g. "X,.dex,.so".
			if(appLicense.startsWith("hash_target:")){
				hashTargets = appLicense;
				hashTargets = hashTargets+hashTargetExtensions;
			}
			else{
				hashTargets = "X";
				hashTargets = hashTargets+hashTargetExtensions;
			}
		    Log.d("AAPProcess" , "HASH_TARGET_EXT:" + hashTargets);
		} catch(Exception e)
		{
			Log.d("VELNEREN AAPProcess" , "ApplicationID parsing error1."+e.toString());
			// Every failure is rethrown with an "ERROR:" prefix.
			throw new Exception("ERROR:ApplicationID parsing ."+e.toString());
		}
	}

    public static String getAppHash(){
    	return appHash;
    }
    private static String readApplicationIdAsset(Context context) throws Exception {
    	if(AapClient.cachedApplicationId!=null ){
    		if(AapClient.cachedApplicationId.length()>50) return  AapClient.cachedApplicationId;
    	}
		StringBuffer content = new StringBuffer();
    	try {
			String fileName = "ApplicationID.aap";
	        InputStream is = null;
	        AssetManager assetManager = context.getAssets();
            is = assetManager.open(fileName);
	        // The buffer is sized from available(), and each chunk read is decoded with the
	        // platform default charset and appended.
	        int size = is.available();
            byte[] buffer = new byte[size];
            int count = -1;
            while ((count = is.read(buffer)) != -1) {
	            content.append(new String(buffer, 0, count));
	        }
            String tempString = content.toString();
			if (is != null) is.close();
            return tempString;

		}
        catch(Exception e)
        {
			e.printStackTrace();
        	// Any asset or read failure is wrapped and thrown to loadApplicationId.
        	throw new Exception("read application exception:"+e);
		}

    }
	public static void initialize(final Context context) {

		try {
			debugLog("AAPINIT", "1.start 20180428");
			// PkiProvider initialization errors are ignored so that hashing can still go ahead.
			PkiProvider p = PkiProvider.getInstance();
			try {
				p.init("",false);
			} catch (Exception e) {
			}

			// The application ID is loaded before hashing because it sets hashTargets; a bad ID
			// jumps to the outer catch, which records it and runs initFallback.
			loadApplicationId(context);

			// A stored hash means an earlier call already finished, so later calls from
			// runVerification return here at once.
			if(appHash.length()>20){
				debugLog("AAPINIT", "return:"+ appHash);
				return;
			}

			Log.d("VELNEREN AAPINIT","init app 4.2.0.0");
			String strPackageName=context.getPackageName();
			debugLog("AAPINIT", "2.strPackageName:[" + strPackageName+ "]");
			PackageManager pm = context.getPackageManager();
			debugLog("AAPINIT", "3.strPackageName:[" + strPackageName+ "]");
			String strAppFullName="";

			try
			{
				// First attempt: PackageManager's publicSourceDir. appPath and the native module's
				// path are set only after hashing succeeds, and success returns immediately.
				ApplicationInfo appInfo = pm.getApplicationInfo(strPackageName, 0);
				strAppFullName = appInfo.publicSourceDir;
				debugLog("AAPINIT", "4.strAppFullName:[" + strAppFullName + "]");
				try {

					computeApkHash(strAppFullName);
					appPath = strAppFullName;
					NDK ndk = NDK.getInstance();
					ndk.setClientRes("package:" + strAppFullName);
					debugLog("AAPINIT", "5.OK");
					return;
				}catch (Exception e) {
					Log.e("VELNEREN AAPINIT_01", e.toString());
				}
			} catch(Throwable e)
			{
				Log.d("VELNEREN AAPINIT","pm.getApplicationInfo:"+e.toString());
			}

			// OLD Logic
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			if ((packages==null) || (packages.size() == 0) || (packages.size() < 1)) {
				debugLog("AAPINIT", "pm.getInstallPackages(1) return size 0.");
			}
			else{
				List<ApplicationInfo> applications = pm.getInstalledApplications(0);
				debugLog("AAPINIT", "5.size:[" + packages.size() + "]");
				for (int i = 0, l = applications.size(); i < l; i++) {

					if (applications.get(i).packageName.equals(strPackageName)) {
						debugLog("AAPINIT", "6.find:[" + applications.get(i).packageName + "]");
						strAppFullName = applications.get(i).publicSourceDir;
						debugLog("AAPINIT", "7.strAppFullName:[" + strAppFullName + "]");
					}
				}
				if ((strAppFullName == null) || (strAppFullName.length() < 4)) {
					debugLog("AAPINIT", "cannot found app path.");
				}
				else{
					appPath = strAppFullName;
					NDK ndk = NDK.getInstance();
					debugLog("AAPINIT", "8.strAppFullName:[" + strAppFullName + "]");
					ndk.setClientRes("package:" + strAppFullName);
					debugLog("AAPINIT", "9.strAppFullName:[" + strAppFullName + "]");
					debugLog("AAPINIT", "AAPProcess.strInitAppPath:[" + appPath + "]");
					try {
						computeApkHash(strAppFullName);
						return;
					} catch (Exception e) {
						Log.d("VELNEREN AAPINIT_02", e.toString());
						initError = "NEO_002";
					}
				}
			}
			// Reached whenever neither attempt returned after a successful hash.
			initFallback(context);
		}catch(Exception ei){
			// Any exception is recorded in initError before falling back to initFallback.
			Log.d("VELNEREN AAPINIT", "i Excption:[" + ei.toString() + "]");
			initError = ei.toString();
			initFallback(context);
		}
	}

	private void logAap(String str){
		debugLog("VELNEREN "  , str);
	}

	private static String getFileExtension(String fileName) {
		try {
			// Returns the lowercased text from the last dot, e.g. "lib/arm64/libx.SO" gives ".so".
			// A name without a dot makes substring(-1) throw, which yields "no_extension_01".
			String extension = fileName.substring(fileName.lastIndexOf("."));
			if (extension != null && extension.length() > 0) {
				return extension.toLowerCase();
			}
			return "no_extension_00";
		} catch (Exception ex) {
			return "no_extension_01";
		}
	}

	private void pause(){
		try {
			// The 200 ms wait is the polling step in runVerification; an interrupt is printed and
			// swallowed, so polling just continues.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * VELNEREN 신규 디바이스ID 요청하는 함수
	 * DeviceID를 설정하고, "EMERGENCY" DeviceID가 아니면 로컬에 저장합니다.
	 */
	private void requestDeviceId(final Context context) throws Exception {
		logAap("VELNEREN requestDeviceID start");

		//Step1. Make DeviceID Request Message
		String sdk=this.applicationId;
		String serviceId=this.userKey;
		String os = "Android";
		String osVersion = Build.VERSION.RELEASE;
		String phoneName = "0000000000";
		logAap("VELNEREN getDeviceId : " + phoneName);
		VelnerenRequest req = null;
		int rc;
		try{
			req = new VelnerenRequest(os, osVersion,phoneName,serviceId);
			rc = req.makeDeviceIdMsg(sdk);
		}catch(Exception e){
			throw new Exception("VELNEREN  RequestProcess(makeDeviceIDMsg) excetion" + e.toString() );
		}
		if (rc != 0) {
			throw new Exception("RequestProcess ResCode:" + rc  +  ",ResData" + req.getErrorLog());
		}
		byte[] byDeviceRegistMsg = req.getMessage();
		logAap("byDeviceRegistMsg length : " + byDeviceRegistMsg.length);

		//Step2. Make Request-Data
		SecureSession sg = null;
		try{
			sg = new SecureSession();
		}catch(Exception e){
			throw new Exception("VELNEREN  MakeMessage(new) excetion" + e.toString() );
		}
		try{
			// The session needs the public key from the request object, so makeDeviceIdMsg must
			// run first.
			rc = sg.init(req.getVelnerenPublicKey());
		} catch(Exception e){
			throw new Exception("VELNEREN  MakeMessage(getServerPublicKey) excetion" + e.toString() );
		}
		if (rc != 0) {
			throw new Exception("MakeMessage init ResCode:" + rc  +  ",ResData" + sg.getErrorLog());
		}

		rc =  sg.makeRequest(byDeviceRegistMsg);
		if (rc != 0) {
			throw new Exception("MakeMessage makeRequestData ResCode:" + rc  +  ",ResData" + sg.getErrorLog());
		}
		byte[] byRequestData = sg.getRequestData();
		logAap("byRequestData length:" + byRequestData.length);

		//Step3.Http send/receive
		logAap("HTTP START");
		// Same transport as requestToken but with the device_regist command.
		String addr = serverUrl+"client_request.jsp?command=device_regist&req_data="+HSJUtil.bin2str(byRequestData);

		byte[] byResponseData = HttpUtil.fetchUrl(addr,8);
		logAap("HTTP END byResponseData length:" + byResponseData.length);
		String strResData=new String(byResponseData);
		if(strResData.indexOf("ERROR")==0){
			String strError=new String(byResponseData);
			throw new Exception(strError);
		}
		// Any parse problem, including the AAP201 error thrown inside this block, is logged with
		// the address and response and replaced by the generic AAP201 parse message.
		try{
			// Step4. Process Response Data
			rc = sg.parseResponse(byResponseData);
			if ( rc != 0 ) {
				logAap("MakeMessage parseResponseData ResCode:" + rc  +  ",ResData" + sg.getErrorLog());
				throw new Exception("ERROR:\uc11c\ubc84\uc640\uc758 \uc811\uc18d\uc774 \uc6d0\ud65c\ud558\uc9c0 \uc54a\uc544 \uac80\uc99d \uc815\ubcf4\ub97c \uc815\uc0c1\uc801\uc73c\ub85c \uc218\uc2e0\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud574 \uc8fc\uc138\uc694(AAP201)");
			}
		}catch(Exception e){
			logAap("MakeMessage parseResponseData Exception:" + e.toString());
			logAap("ERROR INFO addr[" + addr + "]");
			logAap("ERROR INFO RESDATA STRING[" + new String(byResponseData) + "]");
			logAap("ERROR INFO RESDATA HEXSTR[" + HSJUtil.bin2str(byResponseData) + "]");
			throw new Exception("ERROR: \uc1a1\uc218\uc2e0 \uba54\uc2dc\uc9c0 \ud30c\uc2f1\uc624\ub958. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud574 \uc8fc\uc138\uc694(AAP201)");
		}
		int iServerResultCode = sg.getErrorCode();

		// Step5. Verify
		byte[] byReceivedDeviceID = null;
		// The device ID is verified only when the server result code is 0.
		if (iServerResultCode == 0) {
			byReceivedDeviceID = sg.getResponseData();
			rc = req.verifyDeviceId(byReceivedDeviceID);
			if (rc != 0) {
				throw new Exception("Request verifyDeviceID ResCode:" + rc  +  ",ResData" + req.getErrorLog());
			}
		}
		// Step6. Return  DeviceID
		this.deviceId= HSJUtil.encodeB64(byReceivedDeviceID);
		Log.d("VELNEREN ", "New DeviceID:[" + this.deviceId+"]");

		// Step7. Local Save DeviceID
		DeviceIdMessage deviceIDInfo = new DeviceIdMessage();
		// The new ID is parsed again to read its fields; a non-zero code fails the registration.
		int existsule = deviceIDInfo.parse(byReceivedDeviceID);
		if(existsule!=0){
			Log.d("AAPProcess", "Received DeviceID.fromASN1Object error:" + existsule + "," + deviceIDInfo.getErrorLog());
			throw new Exception("Received DeviceID.fromASN1Object error.");
		}
		boolean isEmergency = false;
		ReqDeviceIdInfo devInfo = deviceIDInfo.getDeviceIdInfo();
		if(devInfo.getDeviceId().equals("EMERGENCY")){
			isEmergency = true;
			Log.d("AAPProcess","NewDeviceID emergency process");
		}
		// An EMERGENCY ID is used for this run but never saved, so the next run registers a new
		// one.
		if (isEmergency == false) {
			String strPath = context.getFilesDir().getAbsolutePath();
			// runVerification trusts this file only when it holds 100 bytes or more.
			HSJUtil.writeFile(deviceId.getBytes(), strPath + "/" + "DeviceID.aap", false);
		}
	}

	private static String findApkPath(final Context context){
		String strPackageName=context.getPackageName();
		debugLog("AAPINIT", "getPackagePathByName:["+strPackageName+"]");
		// Four candidate install locations are compared by file modification time.
		String tempDir1="/data/app/"+strPackageName+"-1.apk";
		String tempDir2="/data/app/"+strPackageName+"-2.apk";
		String tempDir3="/data/app/"+strPackageName+"-1/base.apk";
		String tempDir4="/data/app/"+strPackageName+"-2/base.apk";
		Date	dateA=null;
		File file = new File(tempDir1);
		if (file.isFile()) {
			long milliseconds = file.lastModified();
			dateA=new Date(milliseconds);
		}else{
			// A missing file gets one fixed date parsed from a literal, so it cannot beat an
			// existing file.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			try {
				dateA = formatter.parse("21/12/2010");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		Date	dateB=null;
		file = new File(tempDir2);
		if (file.isFile()) {
			long milliseconds = file.lastModified();
			dateB=new Date(milliseconds);
		}else{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			try {
				dateB = formatter.parse("21/12/2010");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		Date	dateC=null;
		file = new File(tempDir3);
		if (file.isFile()) {
			long milliseconds = file.lastModified();
			dateC=new Date(milliseconds);
		}else{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			try {
				dateC = formatter.parse("21/12/2010");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		Date	dateD=null;
		file = new File(tempDir4);
		if (file.isFile()) {
			long milliseconds = file.lastModified();
			dateD=new Date(milliseconds);
		}else{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			try {
				dateD = formatter.parse("21/12/2010");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// The comparisons are strictly greater-than, so ties keep the earlier candidate. When no
		// candidate exists, all dates are equal and the "-1.apk" path is returned without a check.
		if(dateB.getTime()>dateA.getTime()){
			dateA=dateB;
			tempDir1=tempDir2;
		}
		if(dateC.getTime()>dateA.getTime()){
			dateA=dateC;
			tempDir1=tempDir3;
		}
		if(dateD.getTime()>dateA.getTime()){
			dateA=dateD;
			tempDir1=tempDir4;
		}
		return tempDir1;

	}
	private String trimAtCaret(String str){
		int iCaretIdx;
		// The string is cut at the first '^' only when its index is above 0, e.g. "abc^def" gives
		// "abc". Text starting with '^' or lacking one is returned whole.
		iCaretIdx=str.indexOf("^");
		if(iCaretIdx>0)
			return str.substring(0, iCaretIdx);
		else
			return str;
	}

    public String formatDate(Date date) {
        // A null date gives "", otherwise GMT+9 text such as "yyyyMMddHHmmss" filled with digits.
        return (date == null ? "" : createTimestampFormat().format(date));
    }
    public SimpleDateFormat createDateFormat(TimeZone zone, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        // Non-lenient formats reject out-of-range fields when parsing, and a new instance per call
        // means no SimpleDateFormat is shared between threads.
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(zone);
        return dateFormat;
    }
	/**
	 * 인증 Process Start
	 *
	 * @param appName
	 *            : 사용자 정보 생성에 쓰이는 앱 이름
	 * @param appHash
	 *            : 라이선스 검증 값
	 * @throws Exception 인증 실패시
     */
	public void runVerification(final Context context, String appName, String appHash) throws Exception {
		debugLog("VELNEREN-process", "START:"+System.currentTimeMillis());
		boolean initReady = false;
		// Polls up to 50 times at 200 ms, about 10 seconds, for ClientInitializer.hashReady, then
		// gives up with AAP904.
		for(int i=1;i<=50;i++){
			if(ClientInitializer.hashReady == false){  // apk checksum reading control.
				pause();
				continue;
			}
			initReady = true;
			break;
		}
		if (!initReady) {
			throw new Exception("ERROR:\uc704\ubcc0\uc870\uac80\uc99d \ud504\ub85c\uc138\uc2a4 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\uc791\ud574\uc8fc\uc138\uc694.(AAP904)");
		}
		//validate appHash
		token = null; //reset
		clientValue = null;
		// appHash here is the parameter, which shadows the static field; AppUtils.verifyAppHash
		// checks it against the package name.
		boolean valid = AppUtils.verifyAppHash(context.getPackageName(), appHash);
		if (!valid) {
			throw new Exception("ERROR:\ub77c\uc774\uc120\uc2a4 \uc624\ub958\uc785\ub2c8\ub2e4.(AAP000)-[" + context.getPackageName() + "]");
		}
		System.out.println("OK");


		if (appName == null || appName.length()<1) {
			throw new Exception("ApplicationName is empty.");
		}
		String strUserInfo = "";
		debugLog("VELNEREN-process", "CHK1:"+System.currentTimeMillis());
		//1. 최신 APP해시 업데이트
		initialize(context);

		//2. 유저정보 읽어오기
		String strPath = context.getFilesDir().getAbsolutePath();
		File dirPath= new File(strPath);
		if(!dirPath.exists()) dirPath.mkdirs();
		//2-1. USER파일 읽기
		byte[] byAapluserinfo = AppUtils.readFileBytes(strPath + "/" + "AAPLUSUSERINFO.txt");
		// A missing file or one under 10 bytes triggers a new identity, e.g.
		// "ANDROID-DEMO-12-<timestamp>-<rand>-<rand>" after uppercasing, built from the bin2str
		// text of two random bytes each.
		if(byAapluserinfo==null||byAapluserinfo.length<10){
			//초기 독특 USER제작
			try {
				StringBuffer strBuf = new StringBuffer();
				strBuf.append("ANDROID");
				strBuf.append("-");
				strBuf.append(appName);
				strBuf.append("-");
				strBuf.append(Build.VERSION.RELEASE);
				strBuf.append("-");
				strBuf.append(this.formatDate(new Date()));
				strBuf.append("-");
				strBuf.append(new String(HSJUtil.bin2str(HSJUtil.getRandom(2))));
				strBuf.append("-");
				strBuf.append(new String(HSJUtil.bin2str(HSJUtil.getRandom(2))));
				strUserInfo = strBuf.toString();
				strUserInfo=strUserInfo.toUpperCase();
				HSJUtil.writeFile(strUserInfo.getBytes(), strPath + "/" + "AAPLUSUSERINFO.txt", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			strUserInfo =new String(byAapluserinfo);
		}
		this.userKey=appName;
		// userKey falls back to appName when the info text is 10 characters or shorter, for
		// example when building or writing it failed.
		if(strUserInfo.length()>10)this.userKey=strUserInfo;

		debugLog("VELNEREN-process", "CHK2:"+System.currentTimeMillis());
		try {
			//load ApplicationID.
			loadApplicationId(context);
			logAap("HTTP START-01");
			String strTestData="abc";
			// Probe request with fixed data "abc"; its reply decides whether the full exchange
			// happens at all.
			String addr = serverUrl+"client_request.jsp?command=device_chk_pass&req_data="+HSJUtil.bin2str(strTestData.getBytes());
			debugLog("VELNEREN-process", "CHK3:"+System.currentTimeMillis());
			byte[] byResponseData = HttpUtil.fetchUrl(addr,8);
			debugLog("VELNEREN-process", "CHK3:"+System.currentTimeMillis());
			debugLog("VELNEREN", "AAPProcess:" + "Http res size=" +  byResponseData.length);
			String strResp = new String(byResponseData);
			debugLog("VELNEREN-process", "CHK4:"+System.currentTimeMillis());
			// A reply starting with "P" ends the run early: token becomes the application ID and
			// clientValue the base64 of 16 random bytes, with no device ID or token exchange.
			if(strResp.indexOf("P")==0){
				token=this.applicationId;
				String strUniqueKey = HSJUtil.encodeB64(HSJUtil.getRandom(16));
				setClientValue(strUniqueKey);
				debugLog("VELNEREN-process", "CHK5:"+System.currentTimeMillis());
				return;
			}

			//1. DeviceID Request
			strPath = context.getFilesDir().getAbsolutePath();
			File file= new File(strPath);
			if(!file.exists())
				file.mkdirs();
			byte[] byDeviceID=null;
			byDeviceID=AppUtils.readFileBytes(strPath + "/" + "DeviceID.aap");
			// Files under 100 bytes, including the 3-byte "err" marker written below, cause a new
			// device registration.
			if(byDeviceID==null||byDeviceID.length<100){
				//DeviceID request
				try {
					debugLog("AAPProcess", "DeviceID request start");
					requestDeviceId(context);
				}catch(Exception e){
					Log.d("AAPProcess", "requestDeviceID excepton:"+e);
					throw new Exception("requestDeviceID excepton:"+e);
				}
			}
			else{
				this.deviceId = new String(byDeviceID);
			}

			//2. DeviceId.DeviceModel compare with PackageName and make DeviceId to OBject format.
			DeviceIdMessage deviceIDInfo = new DeviceIdMessage();
			int exitCode = deviceIDInfo.parse(Base64Util.decodeBase64(this.deviceId));
			if(exitCode!=0){
				Log.d("AAPProcess", "DeviceID.fromASN1Object error:" + exitCode + "," + deviceIDInfo.getErrorLog());
				// The bad file is overwritten with "err" so the next call registers again.
				HSJUtil.writeFile("err".getBytes(), strPath + "/" + "DeviceID.aap", false);
				throw new Exception("DeviceID.fromASN1Object error. (deleting...)");
			}
			ReqDeviceIdInfo devInfo = deviceIDInfo.getDeviceIdInfo();
			String pm1 = context.getPackageName();
			String pm2 = devInfo.getDeviceModel();
			// The ID's device-model field must equal this package name.
			if (pm1.equals(pm2) == false) {
				throw new Exception("DID PackageName error. " + pm1 + ":" + pm2);
			}
			if(devInfo.getDeviceId().equals("EMERGENCY")){
				Log.d("AAPProcess", "deleting emergency deviceID");
				// The EMERGENCY ID is still used for this run, but the file is overwritten so the
				// next call registers a new ID.
				HSJUtil.writeFile("err".getBytes(), strPath + "/" + "DeviceID.aap", false);
			}

			// 3. Request Token
			// Step8. Request Token
			long tA = System.currentTimeMillis();
			int result;
			try {
				result = requestToken(context);
			}catch(Exception e) {
				String strMsg = e.toString();
				// When the error text contains this phrase, the device-ID file is reset so the
				// next run registers again; the ReIssueDID report is sent either way.
				if (strMsg.indexOf("ServiceName is not equal")>0) {
					HSJUtil.writeFile("err".getBytes(), strPath + "/" + "DeviceID.aap", false);
				}
				ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT,applicationId, token,"32","ReIssueDID", "EMPTY");
				throw new Exception("token error:"+e);
			}
			long tB = System.currentTimeMillis();
			// Result 1 is the server's pass-through answer, so a random value from
			// getRandomB64(15) replaces the native call.
			if(result==1){
				long tC = tB; long  tD =System.currentTimeMillis();
				logTimings(tA, tB, tC, tD);
				this.clientValue = HSJUtil.getRandomB64(15);
				return;
			}
			// Step9. Request Client_value from the native module

			trace("start NDK.getInstance()");
			NDK ndk = NDK.getInstance();
			strPath = context.getFilesDir().getAbsolutePath();
			trace("start genClientValue()");

			// The native module gets the package name, verify key, files directory, client seed
			// and token from requestToken.
			byte[] byClientValue = ndk.genClientValue(context.getPackageName(),this.verifyKey,strPath, clientSeed, token);
			long tC = tB; long  tD =System.currentTimeMillis();
			logTimings(tA, tB, tC, tD);
			trace("end genClientValue()");
			// A value shorter than 20 bytes is only logged through debugLog together with the
			// native error, and it is still stored below.
			if(byClientValue.length<20){
				String strError = new String(ndk.getError());
				debugLog(" XXXXXX error", trimAtCaret(strError));
			}

			// Only the text before the first '^' is kept as the client value.
			this.clientValue = trimAtCaret(new String(byClientValue));
			return;
		} catch (Exception e) {
			e.printStackTrace();
			String strErr = e.toString();
			if (strErr.length() > 90) strErr = strErr.substring(0, 90);
			// Every failure in this block, "ERROR:" messages included, is reported as EXC02 cut to
			// 90 characters and rethrown with a "requestToken error : " prefix.
			ReportClient.sendReport(context, ReportClient.TYPE_ERROR_REPORT, applicationId, token, "32", "EXC02", strErr);
			final String statement = "requestToken error : " + e;
			throw new Exception(statement);
		}
	}

	public void setDebugEnabled(boolean debugEnabled) {
		// debugEnabled is static, so this sets it for the whole process, not just this instance.
		this.debugEnabled = debugEnabled;
	}

	public String getToken() {
		return this.token;
	}

	public void enableVerifyServer() {
		// Only forwards to the NDK singleton.
		NDK.getInstance().setVerifyServer();
	}

	/**
	 * Produces e.g. "CLIENT_VALUE=abc||APP_HASH=<40 chars>||RESULT=00", with RESULT=10 when
	 * ndk.isRP() returns 1. APP_HASH is the static computed hash, not the runVerification
	 * parameter.
	 */
	public String buildResultString() {
		NDK ndk = NDK.getInstance();
		StringBuffer sb = new StringBuffer();
		sb.append("CLIENT_VALUE=");
		sb.append(this.clientValue);
		sb.append("||");
		sb.append("APP_HASH=");
		sb.append(this.appHash);
		sb.append("||");
		if (ndk.isRP() == 1) {
			sb.append("RESULT=10");
		}else{
			sb.append("RESULT=00");
		}
		return sb.toString();
	}

    /**
     * Used on the pass-through path; it overwrites any value set earlier by runVerification.
     */
    public void setClientValue(String clientValue) {
        this.clientValue = clientValue;
    }
}
