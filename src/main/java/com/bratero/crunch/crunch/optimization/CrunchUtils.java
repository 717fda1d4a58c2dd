/*
 * Writes a snapshot of memory use and the top CPU-consuming processes to the debug log.
 */
package com.bratero.crunch.crunch.optimization;

import android.app.ActivityManager;
import android.content.Context;

import com.bratero.crunch.crashlitics.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CrunchUtils {
	static Logger logger = Logger.getLogger(CrunchUtils.class);
	public static  void printCPUanmMemotyUsage(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes and the division truncates: 1,572,864,000 bytes gives 1500 MB.
		long availableMegs = mi.availMem / (1024 * 1024);
		
		try {
			Runtime info = Runtime.getRuntime();
		    long freeSize = info.freeMemory() / (1024 * 1024);
		    long totalSize = info.totalMemory() / (1024 * 1024) ;
		    // These figures cover only this process's heap, unlike availMem, which is system-wide.
		    long usedSize = totalSize - freeSize;
		    logger.debug("MEMORY(MB): avaible(all)  free  total  used");
		    logger.debug("MEMORY(MB):      " + availableMegs + "      " + freeSize +"     " + totalSize + "     " + usedSize);
		}
		catch (Throwable e) {
			logger.error("processMomoryusage exception: " + e);
		}
		
		BufferedReader reader = null;
		try {
			// Asks top for a single snapshot of up to ten processes.
			Process p = Runtime.getRuntime().exec("top -m 10 -d 1 -n 1");
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			    // Читаем вывод команды
			String line = reader.readLine();
			while (line != null) {
			    // Blank lines from top are dropped from the log.
			    if (!line.isEmpty()) {
			    	logger.debug("CPU: " + line);
			        }
			    line = reader.readLine();
			}

			// Ожидание завершения
			p.waitFor();
		} catch (Exception e) {
			logger.error("processCPUusage exception: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch(IOException e2) {
					logger.error("processCPUusage exception: " + e2);
				}
			}
		}

	}
	
}
