package com.sonyericsson.album.datetime.reader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Runs the set of readers chosen for one file and merges their results.
 */
public class DateTimeReaderManager {

    private final File mFile;
    private final List<IDateTimeReader> mReaders;

    /**
     * Creates a new {@link NonNull DateTimeReaderManager}.
     * This is a heavy operation, so you should run in {@link WorkerThread}.
     *
     * @param context The {@link NonNull android.content.Context}.
     * @param path The path of the file.
     * @param defaultOffsetMillis The default time zone offset.
     * @return The {@link DateTimeReaderManager}.
     */
    @WorkerThread
    public static DateTimeReaderManager create(@NonNull Context context, @NonNull String path,
                                               long defaultOffsetMillis) {
        // The file checks below touch storage, which is why create() belongs on a worker thread.
        File file = new File(path);
        List<IDateTimeReader> readers = createReaders(context, file, defaultOffsetMillis);
        return new DateTimeReaderManager(file, readers);
    }

    private static List<IDateTimeReader> createReaders(@NonNull Context context, @NonNull File file,
                                                       long defaultOffsetMillis) {
        List<IDateTimeReader> readers = new ArrayList<>();
        // A missing file gets no readers, so doRead() returns an empty list.
        if (!file.exists()) {
            return readers;
        }

        // The file name reader applies to every existing file. The EXIF and MediaStore readers are
        // added only for JPEG files that carry EXIF metadata.
        readers.add(new FileNameDateTimeReader());

        String filePath = file.getAbsolutePath();
        if (FileUtils.isJpegFileExtension(filePath) && ExifManager.hasExifMetadata(filePath)) {
            readers.add(new ExifDateTimeReader(defaultOffsetMillis));

            // Only the modified date is requested here. Passing MEDIA_STORE_DATE_TAKEN is also
            // accepted by the reader.
            EnumSet<DateType> dateTypes = EnumSet.of(DateType.MEDIA_STORE_DATE_MODIFIED);
            readers.add(new MediaStoreDateTimeReader(context, dateTypes));
        }

        return readers;
    }

    private DateTimeReaderManager(@NonNull File file, @NonNull List<IDateTimeReader> readers) {
        mFile = file;
        mReaders = readers;
    }

    /**
     * Reads the date time.
     * This method can be executed synchronously.
     *
     * @return Identified date time values of the content.
     * In case of no date time is identified, the size of list is 0.
     */
    @NonNull
    @WorkerThread
    public List<DateTimeMetadata> doRead() {
        // Results keep reader order: file name first, then EXIF, then MediaStore. Each reader may
        // contribute zero or more entries.
        List<DateTimeMetadata> list = new ArrayList<>();
        for (IDateTimeReader reader : mReaders) {
            List<DateTimeMetadata> result = reader.readDateTime(mFile);
            list.addAll(result);
        }
        return list;
    }
}
