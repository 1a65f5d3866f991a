package com.huawei.db.migration.filemerger;

import com.huawei.db.migration.common.handlers.FileHandler;
import com.huawei.db.migration.splitter.CustomFileWriter;
import com.huawei.db.migration.util.ErrorLoggerUtility;
import com.huawei.db.migration.util.MessageLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rebuilds one source file from its split pieces (name_sp_0.ext through name_sp_N.ext) and deletes
 * each piece after copying it.
 */
public class FileMerger implements Runnable {

	private static final Logger logger = LogManager.getLogger(FileMerger.class);

	private String outPath;
	private String inputFile;
	private int fileCounter;
	private String scrPath;

	public FileMerger(String inputFile, String outPathStr, String scrPath, int fileCounter) {
		this.inputFile = inputFile;
		this.outPath = outPathStr;
		this.scrPath = scrPath;
		this.fileCounter = fileCounter;
	}

	@Override
	public void run() {

		FileHandler fileHandlerObj = new FileHandler();
		// The encoding is detected once, from the original file, and is used both to read every
		// piece and to write the merged result.
		String charsetName = fileHandlerObj.getEncodingFormat(new File(this.inputFile));

		File file = new File(this.inputFile);
		// Pieces and the merged file carry the output name, where "dsql" becomes "gsql" as in
		// FileHandler.writeOutputFile.
		String fileName = file.getName().replace("dsql", "gsql");//sampleProc.oracle
		// inputFile relative to scrPath, after a separator; scrPath may be relative or not
		// normalised. For example, with scrPath "/in/" and inputFile "/in/emp/PROC/p.oracle",
		// inFile is "/emp/PROC/p.oracle".
		String inFile = File.separator + Paths.get(this.scrPath).toAbsolutePath().normalize().relativize(Paths.get(this.inputFile));
		//inFile :  \employeeOracle\PROCEDURE\sampleProc.oracle
		String fileToWrite = this.outPath+File.separator+inFile.substring(0, inFile.lastIndexOf(File.separator) + 1)+fileName;  // SRC_MERGED --> Dest_Folder\sampleProc.oracle

		boolean isAppend = false;
		// The loop is inclusive because fileCounter is the last piece index. For example,
		// fileCounter 2 merges _sp_0, _sp_1 and _sp_2.
		for (int i = 0 ; i <= this.fileCounter ; i++) {
			// The file name must contain a dot. Without one, lastIndexOf returns -1 and substring
			// throws StringIndexOutOfBoundsException.
			String fileNameWOextn = fileName.substring(0, fileName.lastIndexOf("."));  //sampleProc
			String extn = fileName.substring(fileName.lastIndexOf("."));   //.oracle
			String splitName = fileNameWOextn + "_sp_" + i + extn;     //filename
			//splitName :  sampleProc_sp_0.oracle
			String intermediatePath = inFile.substring(0, inFile.lastIndexOf(File.separator) + 1);
			String fileToRead = this.outPath+intermediatePath+File.separator+splitName;  // SRC_MERGED --> Dest_Folder\employeeOracle\PROCEDURE\sampleProc_sp_0.oracle

			readAndWrite(fileToRead, fileToWrite, charsetName,  isAppend);
			// Only the first piece overwrites the target, which discards output left by an earlier
			// run. Later pieces are appended in index order.
			isAppend = true;
		}

	}

	private void readAndWrite (String fileToRead, String fileToWrite,String charsetName, boolean isAppend) {

		File file = new File(fileToRead);

		try {
			//Read the splitted file
			List<String> lines = FileUtils.readLines(file, charsetName);

			//Create final Path object for writing into merged file
			Path finalOutPath  = Paths.get(fileToWrite).normalize();
			//write content to file
			CustomFileWriter.writeContent(lines, finalOutPath, charsetName,isAppend);

			//Delete the splitted file
			if(!file.delete()){
				// A failed delete is only logged, and merging continues with the next piece.
				logger.error("Error while deleting split file :" + file.getName());
			}
		} catch (IOException | UncheckedIOException e) {
			// A piece that cannot be read is logged and skipped. The loop goes on with the
			// following pieces.
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " IOException occurred. [DSC_ERR_004_044] "
						+MessageLoader.getMessage("DSC_ERR_004_044")+" "+"while reading the splitted file");
		}
	}

}
