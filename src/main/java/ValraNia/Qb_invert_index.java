/*
 * Checks every pair of documents in one Hadoop job and keeps pairs whose word-set Jaccard
 * similarity is 0.8 or more. Both the mapper and the reducer read the full id-to-text table from
 * the local file named by the doc_path system property. The mapper pairs each input document with
 * each larger id in that table. The reducer scores each pair using its own table and ignores the
 * mapper's values. run clears old output, runs the job, and records the number of pairs scored in
 * nb_comp.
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

public class Qb_invert_index  extends Configured implements Tool {
	/**
	 * Incremented on every reduce call, giving the number of distinct pairs scored.
	 */
	public enum COUNTS {
	    COUNT_COMP
	};
	
	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		String doc_path=System.getProperty("doc_path", "/home/cloudera/workspace/bpa/Assign2/Preprocessing_1/processed_doc_1000");
		/**
		 * Field initializers read the whole file before the constructor body runs; if it cannot be
		 * read, construction throws IOException.
		 */
		String doc=new String(Files.readAllBytes(Paths.get(doc_path)));
		HashMap<String, String> id_doc = new HashMap<String,String>();
		 
		public Map () throws IOException
		{
		// Each line is split as "id,text". Text after a second comma is dropped, a line without a
		// comma throws, and a later duplicate id replaces the earlier one.
		for (String line : doc.split("\n")) {
		   id_doc.put(line.split(",")[0], line.split(",")[1]);
		}
		}
		
		@Override
		public void map(LongWritable key, Text value, Context context)throws IOException, InterruptedException {

			// Numeric parse: ids order as numbers, and a non-numeric id throws
			// NumberFormatException.
			int id_current_doc=Integer.valueOf(value.toString().split(",")[0]);
			
			for(String other_doc:id_doc.keySet()){
				int id_other_doc=Integer.valueOf(other_doc);
				// Requiring the other id to be larger emits each unordered pair once, for example
				// "5--9" from document 5's line only.
				if (id_current_doc<id_other_doc)
					{
					StringBuilder pair = new StringBuilder();
					pair.append(id_current_doc).append("--").append(id_other_doc);
					// This lowercased text travels with the key but is not read by the reducer.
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
	 * Distinct common words over distinct words in either set; for example, "p q r s t" against "p
	 * q r s" gives 4/5 = 0.8, which passes.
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
	    
	    // A key id not found in the reducer's table throws NullPointerException.
	    String content_1=id_doc.get(ids[0]).toLowerCase();
	    String content_2=id_doc.get(ids[1]).toLowerCase();
	    
	    double jaccsim=Jaccard(content_1.split(" "),content_2.split(" "));
	    // Only pairs at 0.8 or higher are written; the counter still increments for every pair.
	    if (jaccsim>=0.8)
	    {
	    	context.write(key,new DoubleWritable(jaccsim));
	    	
	    }
	    context.getCounter(COUNTS.COUNT_COMP).increment(1L);
	    
}
}
public static void main(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
  // ToolRunner folds generic Hadoop options into the Configuration before calling run.
  int res = ToolRunner.run(new Configuration(), new Qb_invert_index(), args);
  System.exit(res);
 }
 @SuppressWarnings("deprecation") 
 @Override
 public int run(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
	 Job job = new Job(getConf(), "Qb_invert_index");
  job.setJarByClass(Qb_invert_index.class);
  job.setOutputKeyClass(Text.class);
  job.setOutputValueClass(Text.class);
  job.setMapperClass(Map.class);
  job.setReducerClass(Reduce.class);
  job.setInputFormatClass(TextInputFormat.class);
  job.setOutputFormatClass(TextOutputFormat.class); 
  
  job.getConfiguration().set("mapreduce.input.keyvaluelinerecordreader.key.value.separator", ",");
  
  Path outputFilePath = new Path(args[1]);
  FileInputFormat.addInputPath(job, new Path(args[0]));
  FileOutputFormat.setOutputPath(job, outputFilePath);

  // The old output directory is deleted so the job can start, since it rejects an existing one.
  FileSystem fs = FileSystem.newInstance(getConf());
  if (fs.exists(outputFilePath)) {
   fs.delete(outputFilePath, true);
  }
  fs.close();
  // A failed job returns 1 without writing the count file.
  if (!job.waitForCompletion(true)) {
   return 1;
  }
  
  long counter = job.getCounters().findCounter(COUNTS.COUNT_COMP).getValue();
  //write counter output 
  Path countFile = new Path(new Path(args[1]), "nb_comp");
  // Created through java.io, so the count is written to a local path derived from args[1].
  File file = new File(countFile.toString());
  FileWriter fileWriter = new FileWriter(file);
  
	fileWriter.write(String.valueOf(counter));
	fileWriter.flush();
	fileWriter.close();
  return 0;
 }

}
