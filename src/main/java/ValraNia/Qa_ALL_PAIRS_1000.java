/*
 * Compares every pair of documents in a single Hadoop job and keeps pairs whose word-set Jaccard
 * similarity is at least 0.8. Map and Reduce each build their own id-to-text table from the local
 * file named by the doc_path system property, which has its own default. The mapper emits one key
 * per ordered pair with the smaller id first. The reducer scores that pair from its table.
 * Afterwards run stores the count of scored pairs in nb_comp beside the job output.
 */
package ValraNia;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Qa_ALL_PAIRS_1000  extends Configured implements Tool {
	/**
	 * Counts reduce calls, which is one per distinct pair key.
	 */
	public enum COUNTS {
	    COUNT_COMP
	};
	
	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		String doc_path=System.getProperty("doc_path", "/home/cloudera/workspace/bpa/Assign2/Preprocessing_1/processed_doc_1000");
		/**
		 * Loaded while the object is being built, before the constructor body parses it; a missing
		 * file fails construction with IOException.
		 */
		String doc=new String(Files.readAllBytes(Paths.get(doc_path)));
		HashMap<String, String> id_doc = new HashMap<String,String>();
		 
		public Map () throws IOException
		{
		// Expects "id,text" per line. Text after a second comma is lost, a line without a comma
		// throws, and a duplicate id overwrites the earlier entry.
		for (String line : doc.split("\n")) {
		   id_doc.put(line.split(",")[0], line.split(",")[1]);
		}
		}
		
		@Override
		public void map(LongWritable key, Text value, Context context)throws IOException, InterruptedException {

			// Parsed as an int, so ids order numerically and a non-numeric id throws
			// NumberFormatException.
			int id_current_doc=Integer.valueOf(value.toString().split(",")[0]);
			
			for(String other_doc:id_doc.keySet()){
				int id_other_doc=Integer.valueOf(other_doc);
				// Keeps only pairs whose other id is larger, so each pair appears once, keyed
				// "small--large"; for example, ids 12 and 40 give "12--40".
				if (id_current_doc<id_other_doc)
					{
					StringBuilder pair = new StringBuilder();
					pair.append(id_current_doc).append("--").append(id_other_doc);
					// The emitted text is never used by the reducer, which rereads both documents
					// from its own table.
					context.write(new Text(pair.toString()), new Text(value.toString().split(",")[1].toLowerCase()));	
					}
			}
			
		}

	}
	
public static class Reduce extends Reducer<Text, Text, Text, DoubleWritable> {
	String doc_path=System.getProperty("doc_path", "/home/cloudera/workspace/bpa/Assign2/Preprocessing_1/processed_doc_1000");
	String doc=new String(Files.readAllBytes(Paths.get(doc_path)));
	HashMap<String, String> id_doc = new HashMap<String,String>();
	 
	public Reduce () throws IOException
	{
		for (String line : doc.split("\n")) {
			   id_doc.put(line.split(",")[0], line.split(",")[1]);
		}
	}
	
	/**
	 * Distinct shared words over distinct total words; for example, {a,b,c,d} and {a,b,c,e} give
	 * 3/5 = 0.6.
	 */
	public static double Jaccard(String []A,String [] B){
		Set<String> A_set = new HashSet<String>(Arrays.asList(A));
		Set<String> B_set = new HashSet<String>(Arrays.asList(B));

		Set<String> union = Sets.union(A_set, B_set);
		Set<String> intersection = Sets.intersection(A_set, B_set);
		return (double)intersection.size()/union.size();
	}
	 
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		
		String[] ids=key.toString().split("--");
	    
	    // An id in the key that is absent from the table throws NullPointerException here.
	    String content_1=id_doc.get(ids[0]).toLowerCase();
	    String content_2=id_doc.get(ids[1]).toLowerCase();
	    
	    double jaccsim=Jaccard(content_1.split(" "),content_2.split(" "));
	    // Pairs at or above 0.8 are written; the counter still counts every pair scored.
	    if (jaccsim>=0.8)
	    {
	    	context.write(key,new DoubleWritable(jaccsim));
	    	
	    }
	    context.getCounter(COUNTS.COUNT_COMP).increment(1L);
	    
}
}
public static void main(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
  // ToolRunner applies generic Hadoop options to the Configuration before calling run.
  int res = ToolRunner.run(new Configuration(), new Qa_ALL_PAIRS_1000(), args);
  System.exit(res);
 }
 @SuppressWarnings("deprecation") 
 @Override
 public int run(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
	 Job job = new Job(getConf(), "Qa_ALL_PAIRS_1000");
  job.setJarByClass(Qa_ALL_PAIRS_1000.class);
  job.setOutputKeyClass(Text.class);
  job.setOutputValueClass(Text.class);
  job.setMapperClass(Map.class);
  job.setReducerClass(Reduce.class);
  job.setInputFormatClass(TextInputFormat.class);
  job.setOutputFormatClass(TextOutputFormat.class); 
  
  // Output uses TextOutputFormat's default tab between key and similarity.
  job.getConfiguration().set("mapreduce.input.keyvaluelinerecordreader.key.value.separator", ",");
  
  Path outputFilePath = new Path(args[1]);
  FileInputFormat.addInputPath(job, new Path(args[0]));
  FileOutputFormat.setOutputPath(job, outputFilePath);

  // Deleting the old output first lets the job rerun, since an existing output directory stops it
  // from starting.
  FileSystem fs = FileSystem.newInstance(getConf());
  if (fs.exists(outputFilePath)) {
   fs.delete(outputFilePath, true);
  }
  fs.close();
  // A failed job returns 1 and skips writing nb_comp.
  if (!job.waitForCompletion(true)) {
   return 1;
  }
  
  long counter = job.getCounters().findCounter(COUNTS.COUNT_COMP).getValue();
  //write counter output 
  Path countFile = new Path(new Path(args[1]), "nb_comp");
  // Uses java.io, so nb_comp is created at a local path built from args[1].
  File file = new File(countFile.toString());
  FileWriter fileWriter = new FileWriter(file);
  
	fileWriter.write(String.valueOf(counter));
	fileWriter.flush();
	fileWriter.close();
  return 0;
 }

}
