/*
 * Finds every pair of documents whose word sets have a Jaccard similarity of at least 0.8 by
 * checking all pairs in one Hadoop MapReduce job. The mapper and the reducer each load the whole
 * id-to-text table from the local file named by the doc_path system property. The mapper turns
 * each input line into keys for all pairs with a larger id. The reducer ignores the shuffled
 * values and recomputes the similarity from its own table. run deletes old output, waits for the
 * job, then writes the number of compared pairs to nb_comp in the output directory.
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

public class Qa_ALL_PAIRS  extends Configured implements Tool {
	/**
	 * Incremented once per reduce call, so its final value is the number of distinct pair keys
	 * compared.
	 */
	public enum COUNTS {
	    COUNT_COMP
	};
	
	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		String doc_path=System.getProperty("doc_path", "/home/cloudera/workspace/bpa/Assign2/Preprocessing_1/processed_doc");
		/**
		 * Field initializers run before the constructor body, so the whole file is in memory
		 * before the loop parses it; an unreadable file makes task construction fail with
		 * IOException.
		 */
		String doc=new String(Files.readAllBytes(Paths.get(doc_path)));
		HashMap<String, String> id_doc = new HashMap<String,String>();
		 
		public Map () throws IOException
		{
		// Each line must look like "id,text". Only the text up to the second comma is kept, a line
		// with no comma throws ArrayIndexOutOfBoundsException, and a repeated id keeps its last
		// line's text.
		for (String line : doc.split("\n")) {
		   id_doc.put(line.split(",")[0], line.split(",")[1]);
		}
		}
		
		@Override
		public void map(LongWritable key, Text value, Context context)throws IOException, InterruptedException {

			// Ids are compared as ints, so "10" ranks after "9"; a non-numeric id throws
			// NumberFormatException.
			int id_current_doc=Integer.valueOf(value.toString().split(",")[0]);
			
			for(String other_doc:id_doc.keySet()){
				int id_other_doc=Integer.valueOf(other_doc);
				// Only larger ids pair with this one, so each unordered pair is emitted once, from
				// the smaller id's line; for example, ids 3 and 7 give the key "3--7".
				if (id_current_doc<id_other_doc)
					{
					StringBuilder pair = new StringBuilder();
					pair.append(id_current_doc).append("--").append(id_other_doc);
					// The value carries this line's lowercased text, which the reducer never
					// reads.
					context.write(new Text(pair.toString()), new Text(value.toString().split(",")[1].toLowerCase()));	
					}
			}
			
		}

	}
	
public static class Reduce extends Reducer<Text, Text, Text, DoubleWritable> {
	String doc_path=System.getProperty("doc_path", "/home/cloudera/workspace/bpa/Assign2/Preprocessing_1/processed_doc");
	String doc=new String(Files.readAllBytes(Paths.get(doc_path)));
	HashMap<String, String> id_doc = new HashMap<String,String>();
	
	public Reduce () throws IOException
	{
		for (String line : doc.split("\n")) {
			   id_doc.put(line.split(",")[0], line.split(",")[1]);
		}
	}
	
	/**
	 * Shared distinct words divided by all distinct words, with repeated words counted once; for
	 * example, "a b c d e" against "a b c d" gives 4/5 = 0.8.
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
		
		// Both texts come from this reducer's own table, so an id in the key that is not in the
		// table throws NullPointerException.
		String[] ids=key.toString().split("--");
	    
	    String content_1=id_doc.get(ids[0]).toLowerCase();
	    String content_2=id_doc.get(ids[1]).toLowerCase();
	    
	    // Words are whatever lies between single spaces, so the comparison is case-insensitive but
	    // sensitive to punctuation.
	    double jaccsim=Jaccard(content_1.split(" "),content_2.split(" "));
	    // A pair is written only at 0.8 or above, but the counter below counts every pair either
	    // way.
	    if (jaccsim>=0.8)
	    {
	    	context.write(key,new DoubleWritable(jaccsim));
	    	
	    }
	    context.getCounter(COUNTS.COUNT_COMP).increment(1L);
	    
}
}
public static void main(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
  // ToolRunner moves generic Hadoop options into the Configuration and passes only the remaining
  // arguments to run.
  int res = ToolRunner.run(new Configuration(), new Qa_ALL_PAIRS(), args);
  System.exit(res);
 }
 @SuppressWarnings("deprecation") 
 @Override
 public int run(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
	 Job job = new Job(getConf(), "Qa_ALL_PAIRS");
  job.setJarByClass(Qa_ALL_PAIRS.class);
  job.setOutputKeyClass(Text.class);
  job.setOutputValueClass(Text.class);
  job.setMapperClass(Map.class);
  job.setReducerClass(Reduce.class);
  job.setInputFormatClass(TextInputFormat.class);
  job.setOutputFormatClass(TextOutputFormat.class); 
  
  // Output lines come out as "key,similarity" instead of tab-separated.
  job.getConfiguration().set("mapreduce.output.textoutputformat.separator", ",");
  job.getConfiguration().set("mapreduce.input.keyvaluelinerecordreader.key.value.separator", ",");
  
  Path outputFilePath = new Path(args[1]);
  FileInputFormat.addInputPath(job, new Path(args[0]));
  FileOutputFormat.setOutputPath(job, outputFilePath);

  // The old output directory is deleted first, because the job will not start if the directory
  // already exists.
  FileSystem fs = FileSystem.newInstance(getConf());
  if (fs.exists(outputFilePath)) {
   fs.delete(outputFilePath, true);
  }
  fs.close();
  if (!job.waitForCompletion(true)) {
   // If the job fails, run returns 1 and no nb_comp file is written.
   return 1;
  }
  
  long counter = job.getCounters().findCounter(COUNTS.COUNT_COMP).getValue();
  //write counter output 
  Path countFile = new Path(new Path(args[1]), "nb_comp");
  // Written through java.io, so args[1]/nb_comp is treated as a local file path, not a Hadoop
  // filesystem path.
  File file = new File(countFile.toString());
  FileWriter fileWriter = new FileWriter(file);
  
	fileWriter.write(String.valueOf(counter));
	fileWriter.flush();
	fileWriter.close();
  return 0;
 }

}
