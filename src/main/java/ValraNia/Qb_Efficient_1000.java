/*
 * Finds document pairs with word-set Jaccard similarity of at least 0.8, but the mapper emits only
 * candidate pairs that pass a prefix filter, instead of every pair. For each input line, the
 * mapper checks whether any of the first few words of that document appears in another document's
 * word set. The reducer then computes the exact similarity from its own copy of the table. Both
 * classes load that table from the local file named by the doc_path system property. run writes
 * the count of scored candidate pairs to nb_comp.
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

public class Qb_Efficient_1000  extends Configured implements Tool {
	/**
	 * Counts reduce calls, so it ends up as the number of candidate pairs that passed the mapper's
	 * filter.
	 */
	public enum COUNTS {
	    COUNT_COMP
	};
	
	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		String doc_path=System.getProperty("doc_path", "/home/cloudera/workspace/bpa/Assign2/Preprocessing_1/processed_doc_1000");
		/**
		 * Read during field initialization, before the constructor parses it; a missing file fails
		 * construction with IOException.
		 */
		String doc=new String(Files.readAllBytes(Paths.get(doc_path)));
		HashMap<String, String> id_doc = new HashMap<String,String>();
		 
		public Map () throws IOException
		{
		// Lines must be "id,text". Only the text before any second comma survives, a comma-less
		// line throws, and a repeated id keeps the last text.
		for (String line : doc.split("\n")) {
		   id_doc.put(line.split(",")[0], line.split(",")[1]);
		}
		}
		
		@Override
		public void map(LongWritable key, Text value, Context context)throws IOException, InterruptedException {

			String id_current=value.toString().split(",")[0];
			String val_current=value.toString().split(",")[1];
			
			// A non-numeric id throws NumberFormatException here.
			int id_current_doc=Integer.valueOf(id_current);

			// prefix length for a 0.8 Jaccard threshold
			int max_words=val_current.split(" ").length-(int) Math.ceil((0.8*val_current.split(" ").length))+1;
			
			for(String other_doc:id_doc.keySet()){
				String other_doc_val=id_doc.get(other_doc);
				// A set, so each word test below is a hash lookup.
				Set<String> other_words=new HashSet<String>(Arrays.asList(other_doc_val.split(" ")));
			
				int id_other_doc=Integer.valueOf(other_doc);
				int m=0;
				// The probed words come from the table's text for this id, in their original case
				// and order, while max_words was counted from the input line's text.
				for(String word:id_doc.get(id_current).split(" ")){
					// Probes exactly max_words words; 10 words give max_words = 10 - 8 + 1 = 3.
					if (m>=max_words) break;
					// Whole-word test against the other document's words.
					if (other_words.contains(word))
					{
						
						// Pairs are only kept from the smaller id's line, so a pair is tested only
						// with the smaller id's prefix against all of the larger id's words.
						if (id_current_doc<id_other_doc)
						{
						StringBuilder pair = new StringBuilder();
						pair.append(id_current_doc).append("--").append(id_other_doc);
						context.write(new Text(pair.toString()), new Text(value.toString().split(",")[1].toLowerCase()));	
						}
						// One shared word is enough to make a candidate, so probing stops at the
						// first match whether or not the pair was emitted.
						break;
						}
					m++;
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
	 * Distinct shared words divided by distinct total words; for example, "x y z" against "x y"
	 * gives 2/3.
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
	    
	    // Texts come from this reducer's table, not from the mapper's value; an id missing from
	    // the table throws NullPointerException.
	    String content_1=id_doc.get(ids[0]).toLowerCase();
	    String content_2=id_doc.get(ids[1]).toLowerCase();
	    
	    double jaccsim=Jaccard(content_1.split(" "),content_2.split(" "));
	    // Candidates under 0.8 are dropped here, which removes the false positives the prefix
	    // filter lets through.
	    if (jaccsim>=0.8)
	    {
	    	context.write(key,new DoubleWritable(jaccsim));
	    	
	    }
	    context.getCounter(COUNTS.COUNT_COMP).increment(1L);
	    
}
}
public static void main(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
  // Generic Hadoop options are applied to the Configuration by ToolRunner before run sees the
  // arguments.
  int res = ToolRunner.run(new Configuration(), new Qb_Efficient_1000(), args);
  System.exit(res);
 }
 @SuppressWarnings("deprecation") 
 @Override
 public int run(String[] args) throws Exception {
	 System.out.println(Arrays.toString(args));
	 Job job = new Job(getConf(), "Qb_Efficient_1000");
  job.setJarByClass(Qb_Efficient_1000.class);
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

  FileSystem fs = FileSystem.newInstance(getConf());
  // The previous output is removed, since the job refuses an existing output directory.
  if (fs.exists(outputFilePath)) {
   fs.delete(outputFilePath, true);
  }
  fs.close();
  // On failure, run returns 1 and writes no count.
  if (!job.waitForCompletion(true)) {
   return 1;
  }
  
  long counter = job.getCounters().findCounter(COUNTS.COUNT_COMP).getValue();
  //write counter output 
  Path countFile = new Path(new Path(args[1]), "nb_comp");
  // A java.io file, so this path is resolved on the local filesystem.
  File file = new File(countFile.toString());
  FileWriter fileWriter = new FileWriter(file);
  
	fileWriter.write(String.valueOf(counter));
	fileWriter.flush();
	fileWriter.close();
  return 0;
 }

}
