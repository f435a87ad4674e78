/*
 * Fetches a small JSON release description over HTTPS, checks it field by field into an immutable
 * release, then downloads and verifies the APK it names. fetch reads the description through
 * connect and hands it to the constructor, which throws unless every identity field matches fixed
 * rules. download then calls connect again with the checked path and streams into a random
 * temporary file in the cache. verify must pass before the temporary file is renamed to its final
 * name. A cached final file is reused only if it still passes verify.
 */
package com.fenrifen.dinneranddarts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateRelease {
    interface Progress { void update(int percent); }
    static final String ORIGIN="https://updates.example";
    /**
     * 150 MiB, which is 157286400 bytes, the largest release size the constructor accepts.
     */
    static final long MAX_BYTES=150L*1024L*1024L;
    // SHA-256 of the expected release signing certificate
    static final String CERT="7e00394b99331e1945c664a61c17e12142a75edc383f2f0310f29d55ef9ad7b6";
    /**
     * json keeps the raw description body exactly as received.
     */
    final String version,path,sha,notes,json; final long code,bytes;
    /**
     * Any rule failure throws one IOException. The path must match the version exactly, so 1.2.3
     * requires "/downloads/B2-Flight-Lab-1.2.3.apk". The code is kept within int range so it can
     * equal the int versionCode read on older SDKs. A language starting with "zh" picks the "zh"
     * note and falls back to "en"; a missing notes object gives "".
     */
    UpdateRelease(String body,String lang) throws Exception{JSONObject o=new JSONObject(body);version=o.getString("versionName");code=o.getLong("versionCode");bytes=o.getLong("bytes");sha=o.getString("sha256");path=o.getString("url");if(!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")||code<1||code>Integer.MAX_VALUE||bytes<1||bytes>MAX_BYTES||!sha.matches("[a-f0-9]{64}")||!path.equals("/downloads/B2-Flight-Lab-"+version+".apk")||!"com.fenrifen.dinneranddarts.continuity".equals(o.getString("package"))||!CERT.equals(o.getString("certificateSha256")))throw new IOException("Invalid release identity");JSONObject n=o.optJSONObject("notes");notes=n==null?"":n.optString(lang.startsWith("zh")?"zh":"en",n.optString("en",""));json=body;}
    /**
     * Redirects are off, so a 3xx reply fails the 200 check like any other status. The connection
     * is closed before that throw. Identity encoding keeps Content-Length equal to the raw byte
     * count that download compares.
     */
    static HttpsURLConnection connect(String route)throws Exception{HttpsURLConnection c=(HttpsURLConnection)new URL(ORIGIN+route).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(15000);c.setReadTimeout(30000);c.setUseCaches(false);c.setRequestProperty("Accept-Encoding","identity");c.setRequestProperty("Cache-Control","no-cache");c.setRequestProperty("User-Agent","FenriFen/7.0.120");if(c.getResponseCode()!=200){c.disconnect();throw new IOException("Update server unavailable");}return c;}
    /**
     * The size check runs before each write, so a body longer than 65536 bytes throws instead of
     * growing the buffer. The body is decoded as UTF-8.
     */
    static UpdateRelease fetch(String lang)throws Exception{HttpsURLConnection c=connect("/android-release.json");try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){if(out.size()+n>65536)throw new IOException("Release too large");out.write(b,0,n);}return new UpdateRelease(out.toString(StandardCharsets.UTF_8.name()),lang);}finally{c.disconnect();}}
    /**
     * A declared length of -1 (unknown) skips the size match, and then the byte count caps the
     * stream. At least the release size plus 10 MiB must be free. Progress is seen*100/bytes and
     * is sent only when it changes, so 150 of 200 bytes reports 75. A short stream passes here but
     * fails the length check in verify. The finally deletes the temporary file, which no longer
     * exists after a successful rename.
     */
    File download(Context context,Progress progress)throws Exception{if(code<=60718L)throw new IOException("Not a newer release");File dir=new File(context.getCacheDir(),"updates");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Storage unavailable");File target=new File(dir,"B2-Flight-Lab-"+version+".apk");if(target.isFile()){try{verify(context,target);return target;}catch(Exception ignored){target.delete();}}File temp=new File(dir,"download-"+UUID.randomUUID()+".part");HttpsURLConnection c=connect(path);try{long declared=c.getContentLengthLong();if(declared>=0&&declared!=bytes)throw new IOException("Unexpected download size");if(dir.getUsableSpace()<bytes+10L*1024*1024)throw new IOException("Not enough free storage");long seen=0;int last=-1;try(InputStream in=c.getInputStream();FileOutputStream out=new FileOutputStream(temp)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Cancelled");seen+=n;if(seen>bytes)throw new IOException("Download exceeds release size");out.write(b,0,n);int p=(int)((seen*100)/bytes);if(p!=last)progress.update(last=p);}out.getFD().sync();}verify(context,temp);if(!temp.renameTo(target))throw new IOException("Cannot save update");return target;}finally{c.disconnect();temp.delete();}}
    /**
     * Checks run from cheapest to costliest: size and version, then SHA-256, then the archive's
     * package, version and non-debuggable flag. The last check requires both this file and the
     * installed app to carry the expected certificate hash.
     */
    void verify(Context context,File file)throws Exception{if(code<=60718L||file.length()!=bytes)throw new IOException("Invalid update size/version");MessageDigest md=MessageDigest.getInstance("SHA-256");try(InputStream in=new FileInputStream(file)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)md.update(b,0,n);}if(!sha.equals(hex(md.digest())))throw new IOException("Update checksum failed");PackageManager p=context.getPackageManager();int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;PackageInfo pi=p.getPackageArchiveInfo(file.getAbsolutePath(),flags);PackageInfo installed=p.getPackageInfo(context.getPackageName(),flags);if(pi==null||!context.getPackageName().equals(pi.packageName)||!version.equals(pi.versionName)||(Build.VERSION.SDK_INT>=28?pi.getLongVersionCode():pi.versionCode)!=code||pi.applicationInfo==null||(pi.applicationInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0)throw new IOException("Update package/version mismatch");if(!CERT.equals(signer(pi))||!CERT.equals(signer(installed)))throw new IOException("Update signer mismatch");}
    /**
     * Exactly one signer is required. On SDK 28 and later it comes from signingInfo. The result is
     * the lowercase hex SHA-256 of that certificate's encoding.
     */
    private static String signer(PackageInfo p)throws Exception{Signature[] s;if(Build.VERSION.SDK_INT>=28){android.content.pm.SigningInfo i=p.signingInfo;s=i==null?null:i.getApkContentsSigners();}else s=p.signatures;if(s==null||s.length!=1)throw new IOException("Missing or unexpected signer");return hex(MessageDigest.getInstance("SHA-256").digest(s[0].toByteArray()));}
    /**
     * Masking with 255 stops sign extension, so byte -1 becomes "ff" and not a longer negative
     * form.
     */
    private static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte v:b)s.append(String.format(Locale.ROOT,"%02x",v&255));return s.toString();}
}
