package com.ixverix.javautilities;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

/**
 * Utility to find actual CPU usage
 */

public class CpuUsage {

    /**
     * Helper function
     */
    public static float[] readCores() {

        // One entry per cpuN directory. Because each core is sampled in turn for 200 ms, the whole
        // call blocks for about 200 ms per core.
        float[] ret = new float[getNumCores()];

        for (int i = 0; i < ret.length; ++i)
        ret[i] = readCore(i);

        return ret;
    }

    /**
     * Reads usage from core.
     * @param core - Core index to read usage from.
     * @return Usage (1.0 for 100%)
     */
    private static float readCore(int core) {
        // Samples /proc/stat twice, 200 ms apart. Usage is the busy-tick delta divided by the
        // total-tick delta. For example, busy 1000→1050 and total 4000→4200 give 50/200 = 0.25.
        try (RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r")) {
            // The first line is the aggregate "cpu" line, so core 0 is the second line.
            for (int i = 0; i < core + 1; ++i)
                reader.readLine();

            String load = reader.readLine();
            // If fewer cpu lines exist than counted cores, this line belongs to another section
            // and the result is 0. At end of file the line is null, the resulting exception is
            // caught, and 0 is returned.
            if (load.contains("cpu")) {
                String[] tokens = load.split(" ");

                // Fields 1 to 3 are user, nice and system time. Per-core lines have one space
                // after the name, so splitting on a single space puts the first counter at token
                // 1.
                long cpu1 = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2]) + Long.parseLong(tokens[3]);

                // Fields 4 to 8 (idle, iowait, irq, softirq, steal) are added to the busy fields
                // to get the total.
                long total1 = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2])
                        + Long.parseLong(tokens[3]) + Long.parseLong(tokens[4])
                        + Long.parseLong(tokens[5]) + Long.parseLong(tokens[6])
                        + Long.parseLong(tokens[7]) + Long.parseLong(tokens[8]);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Keeps the interrupt for whoever asked for it.
                    Thread.currentThread().interrupt();
                }

                reader.seek(0);
                for (int i = 0; i < core + 1; ++i)
                    reader.readLine();
                load = reader.readLine();
                if (load.contains("cpu")) {
                    reader.close();

                    tokens = load.split(" ");

                    long cpu2 = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2])
                            + Long.parseLong(tokens[3]);

                    long total2 = Long.parseLong(tokens[1]) + Long.parseLong(tokens[2])
                            + Long.parseLong(tokens[3]) + Long.parseLong(tokens[4])
                            + Long.parseLong(tokens[5]) + Long.parseLong(tokens[6])
                            + Long.parseLong(tokens[7]) + Long.parseLong(tokens[8]);

                    // If no ticks passed between samples, 0/0 gives NaN.
                    return (float)(cpu2 - cpu1) / (total2 - total1);
                }
            }

            reader.close();
        } catch (Exception e) {
            // some error occurred
        }

        // Any failure, including a parse error, reads as 0% usage.
        return 0.0f;
    }

    /**
     * Returns number of cores
     * @return Number of CPU cores on this device
     */
    private static int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by one or more digits
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // Use a default value just in case
        int numCores = 1;
        // listFiles returns null when the directory cannot be listed. The resulting exception is
        // caught and the count stays 1.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            numCores = files.length;
        } catch(Exception e) {

        }
        return numCores;
    }

}
