/*
 * Writes UTF-8 text to a path, creating any missing parent directories first, and either appends
 * to the file or replaces its contents. An IOException is printed, not thrown, so callers cannot
 * tell that a write failed.
 */
package ai.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class FileUtils {
	public static void writeToFile(String path, String content, boolean append) {
		File file = new File(path);
		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
