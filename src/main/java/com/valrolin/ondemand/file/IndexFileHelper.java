/*
 * Turns parsed XML files into size-bounded index files and hands them to the injected processor.
 * work(String) parses every entry of a directory in parallel, one XmlFileTask each on the shared
 * executor, and gathers the CFDReceived results. createFiles then writes a header, one record per
 * file and an end marker, and starts a new index when the byte count nears maxSize. work(File)
 * parses one file on the calling thread, and createFilesByCFD writes a single-record index and
 * copies the XML into its bin file itself. Both paths take fresh names from GenerateNames for
 * every index.
 */
package com.valrolin.ondemand.file;

import com.valrolin.firmalocal.util.GenerateNames;
import com.valrolin.ondemand.beans.CFDReceived;
import com.valrolin.ondemand.service.XmlFileProcessor;
import com.valrolin.ondemand.service.XmlFileTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IndexFileHelper {

	private static final Logger logger=Logger.getLogger(IndexFileHelper.class);
	
	@Autowired
	private ExecutorService executor;
	/**
	 * Rebuilt on each work(String) call around the injected executor, so take() returns only that
	 * call's futures, in completion order rather than submit order.
	 */
	private CompletionService<CFDReceived> completionService;
	
	@Autowired
	private GenerateNames generator;
	
	@Autowired
	private XmlFileProcessor processor;
	
	@Value("${ondemand.file.header}")
	protected String i_header;
	@Value("${ondemand.file.rfc}")
	protected String i_rfc;
	@Value("${ondemand.file.date}")
	protected String i_date;
	@Value("${ondemand.file.serie}")
	protected String i_serie;
	@Value("${ondemand.file.folio}")
	protected String i_folio;
	@Value("${ondemand.file.offset}")
	protected String i_offset;
	@Value("${ondemand.file.length}")
	protected String i_length;
	@Value("${ondemand.file.gfname}")
	protected String i_gfname;
	@Value("${ondemand.file.end}")
	protected String i_end;
	
	/**
	 * Byte budget per index; createFiles closes an index once its running count reaches maxSize
	 * minus 100.
	 */
	@Value("${ondemand.file.size}")
	protected long maxSize;
	
	@Value("${ondemand.shutdown.time}")
	protected long shutdownTime;
	
	
	public void work(String directory) {
		int i=0;
		int taskCont=0;
		File f_directory=new File(directory);
		String[] children;
		List<CFDReceived> listCFD=null;
		if(f_directory.exists()) {
			// list() returns null when the path cannot be listed, which leads to the else branch.
			// An empty directory still passes, gives an empty list and creates no index.
			children=f_directory.list();
			if(children!=null) {
				completionService = new ExecutorCompletionService<CFDReceived>(executor);
				for(String filename:children) {
					// La ruta se forma concatenando el directorio y el nombre del archivo
					File xmlFile=new File(directory + filename);
					XmlFileTask task=new XmlFileTask(xmlFile);
					completionService.submit(task);
					taskCont++;
				}
				
				//Hilo principal ciclo para obtener la informacion de los archivos procesados
				listCFD = new LinkedList<>();
				for(i=0;i<taskCont;i++){
					try {
					
						// take() blocks until any task finishes. A task that threw surfaces from
						// get() as an exception and is logged and left out, so listCFD can be
						// shorter than taskCont.
						Future<CFDReceived> future = completionService.take();
						CFDReceived cfdr = future.get();
						listCFD.add(cfdr);
						
					}catch(Exception e){
						logger.error(e.toString(), e);
					}
				}
				
				//Ciclo para crear los Indices
				createFiles(listCFD);
				
				//Detenemos el executor
				List<Runnable> droppedTasks = executor.shutdownNow(); 
				// All futures were already taken, so the logged count is of tasks the executor had
				// never started.
				logger.debug("Executor terminado. " + droppedTasks.size() + " tareas no seran ejecutadas.");
			    logger.debug("Executor stopped? " + executor.isShutdown());
			}else{
				logger.debug("El directorio no tiene archivos");
			}
		}else{
			logger.debug("El directorio no existe");
		}
			
	}

	/**
	 * Writes records into the current index and passes each finished index's source paths and bin
	 * name to processor.process. With maxSize 1000, records go into one index until contBytes
	 * reaches 900; then the end marker is written, the index is closed, and offset and contBytes
	 * restart at 0.
	 */
	private void createFiles(List<CFDReceived> listCFD){
		
		String idxFileName=null;
		String binFileName=null;
		
		long offset = 0;
		
		File idxFile=null;
		FileOutputStream foStream=null;
		FileChannel foChannel=null;
		ByteBuffer buffer = null;
		
		// True whenever the next record must open a new index; it starts true so the first record
		// creates one.
		boolean isNewFile = true;
		
		long contBytes = 0;
		byte[] bytes = null;
		List<String> files = null;
		try{
			logger.debug("Files " + listCFD.size());
			logger.debug("Max Size File Idx " + this.maxSize);
			for(CFDReceived cfdr: listCFD){
				
				logger.debug("File to process " + cfdr.getPath());
				if(isNewFile){
					
					files = new LinkedList<>();
					
					idxFileName = generator.generateIdxFileName();
					binFileName = generator.generateBinFileName();
					
					idxFile = new File(idxFileName);
					idxFile.createNewFile();
					
					logger.debug("New file created " + idxFile.getAbsolutePath());
					
					foStream = new FileOutputStream(idxFile);
					foChannel = foStream.getChannel();
					
					//El encabezado es el mismo cada que se crea un nuevo archivo
					buffer = ByteBuffer.allocate(i_header.length());
					
					bytes = i_header.getBytes();
					
					buffer.put(bytes);
					buffer.flip();
					
					foChannel.write(buffer);
					
					isNewFile = false;
					
					contBytes += buffer.position();
					
					logger.debug("bytes header " + contBytes);
				}
				
				// Each record starts on a new line and holds one label-value line per field. The
				// offset counts from this index's first file: lengths 300 and 500 give offsets 0,
				// 300 and 800 for the first three records.
				String str = "\n" + i_rfc + cfdr.getTaxIDEmisor() + "\n"
						+ i_date + cfdr.getDateOfRemission() +"\n"
						+ i_serie + cfdr.getSerie() + "\n"
						+ i_folio + cfdr.getFolio() + "\n"
						+ i_offset + offset + "\n"
						+ i_length + cfdr.getFileLength()+"\n"
						+ i_gfname + binFileName;
				
				// The buffer is sized from the encoded bytes, so it matches exactly what put
				// writes.
				buffer = ByteBuffer.allocate(str.getBytes().length);
				bytes = str.getBytes();
				buffer.put(bytes);
				buffer.flip();
				foChannel.write(buffer);
						
				// After write, the position equals the number of bytes written, so this adds the
				// record's length.
				contBytes += buffer.position();
				logger.debug("bytes body " + contBytes);
				
				offset += cfdr.getFileLength();
				logger.debug("offset " + offset);
				
				// A new list is made with each index, so every process call receives only its own
				// index's files.
				files.add(cfdr.getPath());
				
				// The check runs after writing, so an index can pass the threshold by one record
				// plus its end marker.
				if(contBytes >= (this.maxSize - 100)){
					
					isNewFile=true;
					
					buffer = ByteBuffer.allocate(i_end.length());

					bytes = i_end.getBytes();
					buffer.put(bytes);
					buffer.flip();
					
					contBytes += buffer.position();
					logger.debug("bytes end " + contBytes);
					foChannel.write(buffer);
					foChannel.close();
					
					// The index is closed before processing, and the next record generates new
					// index and bin names.
					processor.process(files, binFileName);
					offset = 0;
					contBytes = 0;
				}
				
				
			}
			// The last file, if it never reached the size limit, gets its end marker here and goes
			// to the processor like the others.
			if(!isNewFile){
				foChannel.write(ByteBuffer.wrap(i_end.getBytes()));
				foChannel.close();
				processor.process(files, binFileName);
			}
		}catch(IOException e){
			logger.error(e.getClass(), e);
		}finally{
			// On an error the open index is closed too; its stream closes with the channel.
			try{
				if(foChannel!=null)foChannel.close();
			}catch(IOException e){
				logger.error(e.getClass(), e);
			}
		}
	}
	
	
	
	/**
	 * Writes an index with one record at offset 0 and the file's full length. It then copies the
	 * XML byte for byte into the file named by binFileName, so that bin holds just this document.
	 */
	private void createFilesByCFD(CFDReceived cfdr){
		
		String idxFileName=null;
		String binFileName=null;
		
		long offset = 0;
		
		File idxFile=null;
		FileOutputStream foStream=null;
		FileChannel foChannel=null;
		ByteBuffer buffer = null;
		
		File inputFile = null;
		File outputFile = null;
		
		InputStream in = null;
		OutputStream out = null;
		
		long contBytes = 0;
		byte[] bytes = null;
		
		logger.debug("Max Size File Idx " + this.maxSize);
			
		logger.debug("File to process " + cfdr.getPath());
			
		idxFileName = generator.generateIdxFileName();
		binFileName = generator.generateBinFileName();
			
		idxFile = new File(idxFileName);
		try{
			idxFile.createNewFile();
			
			logger.debug("New file created " + idxFile.getAbsolutePath());
			
			foStream = new FileOutputStream(idxFile);
			foChannel = foStream.getChannel();
			
			//El encabezado es el mismo cada que se crea un nuevo archivo
			buffer = ByteBuffer.allocate(i_header.length());
			
			bytes = i_header.getBytes();
			
			buffer.put(bytes);
			buffer.flip();
			
			foChannel.write(buffer);
			
			contBytes += buffer.position();
			
			logger.debug("bytes header " + contBytes);
			
			String str = "\n" + i_rfc + cfdr.getTaxIDEmisor() +  "\n"
						+ i_date + cfdr.getDateOfRemission() +"\n"
						+ i_serie + cfdr.getSerie() + "\n"
						+ i_folio + cfdr.getFolio() + "\n"
						+ i_offset + offset + "\n"
						+ i_length + cfdr.getFileLength()+"\n"
						+ i_gfname + binFileName;
				
			buffer = ByteBuffer.allocate(str.getBytes().length);
			bytes = str.getBytes();
			buffer.put(bytes);
			buffer.flip();
			foChannel.write(buffer);
						
			contBytes += buffer.position();
			logger.debug("bytes body " + contBytes);
				
			offset += cfdr.getFileLength();
			logger.debug("offset " + offset);
			
			buffer = ByteBuffer.allocate(i_end.length());

			bytes = i_end.getBytes();
			buffer.put(bytes);
			buffer.flip();
					
			contBytes += buffer.position();
			logger.debug("bytes end " + contBytes);
			foChannel.write(buffer);
			foChannel.close();
			
			outputFile = new File(binFileName);
			out = new FileOutputStream(outputFile);
			
			inputFile = new File(cfdr.getPath());
			in = new FileInputStream(inputFile);
			
			// Copies in 4096-byte chunks; read returns -1 at end of stream, which ends the loop.
			bytes = new byte[4096];
			//copiando el xml
			int len;
			while ((len = in.read(bytes)) > 0) {
				out.write(bytes, 0, len);
			}
			
			in.close();
			out.close();
			
		}catch(IOException e){
			logger.error(e.getLocalizedMessage(), e);
		}finally{
			// On an error the index, the XML and the bin are closed too; closing twice does nothing.
			try{
				if(foChannel!=null)foChannel.close();
				if(in!=null)in.close();
				if(out!=null)out.close();
			}catch(IOException e){
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Parses on the caller's thread, not on the executor, so this path does not depend on the
	 * executor that work(String) shuts down. Parse failures are logged here, write failures inside
	 * createFilesByCFD, and nothing is rethrown.
	 */
	public void work(File xmlFile){
		
		XmlFileTask task = new XmlFileTask(xmlFile);
		try {
			CFDReceived cfdr = task.call();
			createFilesByCFD(cfdr);
		}catch(Exception e){
			logger.error(e.getLocalizedMessage(), e);
		}
	}
	
	
}
