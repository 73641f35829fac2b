/*
 * Installs a model file picked by the user into app-private storage and reports which models are
 * present. install copies the Uri into a temp file while computing its SHA-256 and capping its
 * size, then compares the lowercase hex digest with a pinned hash for the requested kind. A
 * matching file is passed to WhisperArchive, moved into place for LocalAi or WhisperSpeech, or
 * unzipped into the speech folder. status checks the same paths install writes.
 */
package com.dalvavo.meet;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class ModelFiles {
 final static String SPEECH_HASH="eea36124087fed26c59996a4761519458e3bd185e8ea9d9865ad8760c4a1d989",AI_HASH="03e7da1eb1108b50dffaa9bb52cc7bcbad2eb0c66ca990267f480c1e545d2856",WHISPER_ZIP_HASH="57699be9120cf06618cbd7b3e6ad25c98d63ab35c3286e28ec3f524a6f1080a0";
 static File speech(Context c){return new File(c.getFilesDir(),"korean-model-0.22");}
 /**
  * Each flag only checks that a file exists; for speech it checks the .ready marker, so a partly
  * unpacked folder reads false.
  */
 static JSONObject status(Context c)throws Exception{return new JSONObject().put("speech",new File(speech(c),".ready").isFile()).put("ai",LocalAi.file(c).isFile()).put("whisper",WhisperSpeech.file(c).isFile());}
 static void install(Context c,Uri uri,String kind)throws Exception{
  // Kind picks a copy cap and a spare margin; "ai" needs 350,000,000 + 180,000,000 = 530,000,000
  // usable bytes, and any unrecognised kind gets the speech values. The copy aborts once the
  // running total passes the cap, and sync flushes the temp file before it is used.
  long sourceLimit="whisper".equals(kind)?520_000_000L:"ai".equals(kind)?350_000_000L:110_000_000L;long reserve="whisper".equals(kind)?500_000_000L:"ai".equals(kind)?180_000_000L:300_000_000L;if(c.getFilesDir().getUsableSpace()<sourceLimit+reserve)throw new IOException("모델 설치를 위한 저장 공간이 부족합니다.");File temp=new File(c.getFilesDir(),"model-import.tmp");try{MessageDigest digest=MessageDigest.getInstance("SHA-256");long copied=0;try(InputStream in=c.getContentResolver().openInputStream(uri);FileOutputStream out=new FileOutputStream(temp)){byte[]buffer=new byte[65536];for(int n;(n=in.read(buffer))!=-1;){copied+=n;if(copied>sourceLimit)throw new IOException("선택한 모델 파일의 크기가 맞지 않습니다.");digest.update(buffer,0,n);out.write(buffer,0,n);}out.getFD().sync();}
  // Each byte is masked with 255 and printed as two lowercase hex digits, giving a 64-character
  // string matching the constants' format.
  StringBuilder actual=new StringBuilder();for(byte b:digest.digest())actual.append(String.format(Locale.ROOT,"%02x",b&255));
  // a whisper archive gets unpacked; otherwise the bare whisper model file is accepted
  String expected="whisper".equals(kind)?WhisperSpeech.HASH:!"ai".equals(kind)?SPEECH_HASH:AI_HASH;if("whisper".equals(kind)&&actual.toString().equals(WHISPER_ZIP_HASH)){WhisperArchive.install(temp,WhisperSpeech.file(c),WhisperSpeech.HASH,487_601_967L);return;}if(!actual.toString().equals(expected))throw new IOException("지원하는 공식 모델 파일이 아닙니다. 안내된 모델을 선택하세요.");
  // REPLACE_EXISTING overwrites an earlier model of the same kind.
  if("ai".equals(kind)||"whisper".equals(kind)){Files.move(temp.toPath(),("whisper".equals(kind)?WhisperSpeech.file(c):LocalAi.file(c)).toPath(),StandardCopyOption.REPLACE_EXISTING);return;}
  // uncompressed accumulates across all entries, so 300,000,000 bytes caps the whole extraction,
  // not each file.
  File output=speech(c);output.mkdirs();new File(output,".ready").delete();long uncompressed=0;try(ZipInputStream zip=new ZipInputStream(new FileInputStream(temp))){for(ZipEntry e;(e=zip.getNextEntry())!=null;){
   // Every entry must sit under the one expected top folder, which is stripped. The canonical path
   // check rejects names such as "../x" that resolve outside the output folder. Parents are
   // created because a file entry can come before its directory entry.
   String name=e.getName();if(!name.startsWith("vosk-model-small-ko-0.22/"))throw new IOException("모델 폴더 형식이 다릅니다.");name=name.substring("vosk-model-small-ko-0.22/".length());if(name.isEmpty())continue;File dest=new File(output,name);String canonical=dest.getCanonicalPath();if(!canonical.startsWith(output.getCanonicalPath()+File.separator))throw new IOException("잘못된 모델 경로");if(e.isDirectory()){dest.mkdirs();continue;}dest.getParentFile().mkdirs();try(OutputStream o=new FileOutputStream(dest)){byte[]b=new byte[65536];for(int n;(n=zip.read(b))!=-1;){uncompressed+=n;if(uncompressed>300_000_000L)throw new IOException("모델 압축 해제 크기 초과");o.write(b,0,n);}}}}
  // An earlier .ready marker is removed before unpacking and written again only after every entry
  // is unpacked, so status reports speech as ready only after a complete extraction. The finally
  // block removes the temp file on every exit.
  try(FileOutputStream ready=new FileOutputStream(new File(output,".ready"))){ready.write(1);ready.getFD().sync();}}finally{temp.delete();}}}
