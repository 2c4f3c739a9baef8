package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Supports n-dimensional arrays of double's.
 */
public class HyperArray implements Serializable{

	private static final long serialVersionUID = -78811125921911764L;
	
	/** Used to indicate that the index can vary among all permitted values of the corresponding
	 * dimension when supplying parameters to HyperArray.sum(.), HyperArray.prod(.),
	 * Hyperarray.min(.) and HyperArray.max(.) */
	public static final int INDEX_CAN_VARY = -1; 

	private static final int OP_SUM = 0;
	private static final int OP_PRODUCT = 1;
	private static final int OP_MIN = 2;
	private static final int OP_MAX = 3;
		
	private Dimension[] dimensions;
	// strides[i] allows counting off the position in field data
	// by the dimension index
	private int[] strides;
	private double[] data;
	
	/**
	 * Strides are column-major, so the first dimension varies fastest. Sizes 2, 3, 4 give strides
	 * 1, 2, 6 and 24 cells. The dimensions array is kept as passed. With no dimensions the size
	 * stays 1, so a zero-dimension array holds one cell.
	 */
	public HyperArray(Dimension... dimensions){
		this.dimensions = dimensions;
		this.strides = new int[dimensions.length];
		//the overall data size, to be calculated
		int dataSize = 1;
		for(int i=0; i<dimensions.length; i++){
			dataSize *= dimensions[i].size();
			//First stride is 1, strides[i]=multiply of sizes of all preceding dimensions
			this.strides[i] = (i==0)?1:
									this.strides[i-1] * this.dimensions[i-1].size();						
		}
		this.data = new double[dataSize];
	}
	
	/** The data is copied; extra values are truncated. */ 
	public HyperArray(double[] data, Dimension... dimensions){
		this(dimensions);
		// A shorter source fills only a prefix; the remaining cells keep 0.
		System.arraycopy(data, 0, this.data, 0, Math.min(this.data.length, data.length));
	}
	
	/** Fills the entire data vector with the given value */
	public HyperArray(double defaultValue, Dimension... dimensions){
		this(dimensions);
		Arrays.fill(data, defaultValue);
	}

	/** Makes copies */
	public HyperArray(HyperArray source){
		// Only the data is duplicated; the dimensions and strides arrays are shared with the
		// source.
		this.dimensions = source.dimensions;
		this.strides = source.strides;
		this.data = new double[source.data.length];
		System.arraycopy(source.data, 0, this.data, 0, this.data.length);
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public Dimension[] getDimensions(){
		return this.dimensions;
	}
	
	/** The size of the flattened data vector */
	public int size(){
		return this.data.length;
	}
	
	/** For direct access only */
	public double[] getData(){
		return this.data;
	}
	
	/** Provide a full list of indices, in the same order as dimensions.	 
	 */
	public int getPosOf(int... indices){
		
		// Indices are index values of each dimension, not positions; getIndexPosition maps a value
		// to its position and returns a negative number for a value the dimension lacks.
		if(indices.length != this.dimensions.length){
			throw new RuntimeException(Messages.indexCountMismatch);
		}
		
		int pos = 0;
		int dim_pos;
		for(int i=0; i<this.dimensions.length;i++){
			if((dim_pos = this.dimensions[i].getIndexPosition(indices[i]))<0){
				// out of range or not a legal index of dimension 
				throw new RuntimeException(String.format(Messages.illegalIndexFormat,							
						this.dimensions[i].getName(),
						indices[i]
						));
			}
			// With sizes 2, 3, 4 and positions (1, 2, 3): 1*1 + 2*2 + 3*6 = 23.
			pos += dim_pos * this.strides[i];
		}
		
		return pos;
	}
	
	/** Provide a full list of indices, in the same order as dimensions. */
	public double get(int... indices){
		return this.data[getPosOf(indices)];
	}
	
	/** Provide a full list of indices, in the same order as dimensions. */
	public void set(double value, int... indices){
		this.data[getPosOf(indices)] = value;
	}
	
	/** Copies the given values into the flattened data vector, truncating extra values. */
	public void set(double[] data){
		System.arraycopy(data, 0, this.data, 0, Math.min(this.data.length, data.length));
	}
	
	/** Copies values into the flattened data vector, reading the source from the given index
	 * @param data
	 * @param startIndex
	 */
	public void setData(double[] data, int startIndex){
		// A startIndex beyond data.length makes the length negative, and arraycopy then throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, startIndex, this.data, 0, Math.min(this.data.length, data.length - startIndex));
	}
	
	/** Sets all to a certain value */
	public void set(double d){
		Arrays.fill(this.data, d);
	}
	
	public void copyFrom(HyperArray source){
		// Copies this.data.length values, so the source must be at least that long or arraycopy
		// throws.
		System.arraycopy(source.data, 0, this.data, 0, this.data.length);
	}
	
	final void add(HyperArray arr){
		// Adds element by element over the common prefix only; extra cells on either side are
		// ignored.
		int n = Math.min(data.length,arr.data.length);
		for(int i=0;i<n;i++){
			data[i]+=arr.data[i];
		}
	}
	
	public double sum(){
		double s = 0;
		for(int i=0; i<data.length;i++){
			s+=data[i];
		}
		
		return s;
	}
	
	public double average(){
		// An empty array averages to 0 rather than NaN.
		return data.length>0?sum()/data.length:0;
	}
	
	public double stddev(){
		if(data.length<2){
			return 0;
		}
		double s=0;
		double a=average();
		for(int i=0;i<data.length;i++){
			s+=(data[i]-a)*(data[i]-a);
		}
		
		// Sample standard deviation: the squared deviations divided by n-1.
		s = Math.sqrt(s / (data.length-1));
		
		return s;
	}
	
	public double min(){
		// An empty array yields +infinity. NaN cells never replace the running value because every
		// comparison with NaN is false.
		double min = Double.POSITIVE_INFINITY;
		for(int i=0; i<this.data.length; i++){
			if(this.data[i]<min){
				min = this.data[i];
			}
		}
		
		return min;
	}
	
	public double max(){
		double max = Double.NEGATIVE_INFINITY;
		for(int i=0; i<this.data.length; i++){
			if(this.data[i]>max){
				max = this.data[i];
			}
		}
		
		return max;
	}

	public boolean equal(HyperArray hyperArray) {
		// Dimensions are compared with Dimension.equals, element by element, before the data.
		if(!Arrays.equals(this.dimensions, hyperArray.dimensions)){
			return false;
		}
		return Arrays.equals(this.data, hyperArray.data);
	}

	public boolean equal(double value) {
		// An empty array counts as equal to any value.
		for(int i=0;i<data.length;i++){
			if(data[i]!=value){
				return false;
			}
		}
		return true;
	}
	
	/** Indicates whether this array contains at least one negative element  */
	public boolean hasNegativeValues(){
		for(int i=0;i<data.length;i++){
			if(data[i]<0){
				return true;
			}
		}
		return false;
	}

	/** Computes the sum of the values in a subset of the cells of this HyperArray,
	 *  while iterating over all index values of the specified dimensions 
	 * @param indices - the dimension indices. For each dimension, can specify an index value 
	 * of the corresponding dimension, or the constant INDEX_CAN_VARY, indicating that the index
	 * of this dimension can vary among all permitted values. 
	 * The order of indices is the same as in the dimensions array of this HyperArray.
	 * @return the sum over the subset
	 */
	public double sum(int... indices){
		return operationOnSubset(OP_SUM,indices);
	}
	
	/** Same as sum(int... indices) but computes the product instead of the sum */
	public double prod(int... indices){
		return operationOnSubset(OP_PRODUCT,indices);
	}
	
	/** Same as sum(int... indices) but computes the minimum instead of the sum */
	public double min(int... indices){
		return operationOnSubset(OP_MIN,indices);
	}
	
	/** Same as sum(int... indices) but computes the maximum instead of the sum */
	public double max(int... indices){
		return operationOnSubset(OP_MAX,indices);
	}
	
	/**
	 * Every non-varying index must be a legal value and the count must match the dimensions, or
	 * getPosOf throws.
	 */
	private double operationOnSubset(int operation, int... indices){
		
		int[] cur_indices = new int[indices.length];		
		System.arraycopy(indices, 0, cur_indices, 0, indices.length); 
				
		// Find first applying values in each changing dimension:
		for(int i = 0; i < indices.length; i++){
			if(indices[i] == INDEX_CAN_VARY){
				cur_indices[i] = dimensions[i].indexes[0];
			}
		}
		
		// Each operation starts from its identity value, so a one-cell subset returns that cell
		// unchanged.
		double result = 0;
		switch(operation){
		case OP_SUM:
			result = 0;
			break;
		case OP_PRODUCT:
			result = 1;
			break;
		case OP_MIN:
			result = Double.POSITIVE_INFINITY;
			break;
		case OP_MAX:
			result = Double.NEGATIVE_INFINITY;
			break;
		default:
			throw new RuntimeException("HyperArray.operationOnSubset: illegal operation code: "+operation);
		}

		double val;
		int i;
		while(true){
			val = data[getPosOf(cur_indices)];
			switch(operation){
			case OP_SUM:
				result += val;
				break;
			case OP_PRODUCT:
				result *= val;
				break;
			case OP_MIN:
				// A NaN cell is never taken as the minimum or maximum.
				if(val<result){
					result = val;
				}
				break;
			case OP_MAX:
				if(result<val){
					result = val;
				}
				break;
			}
			// Advance index values of the varying dimensions	
			boolean wrapAround = true;
			for(i = 0; i < indices.length ; i++){
				if(indices[i] == INDEX_CAN_VARY){
					int nextPos;
					if((nextPos = dimensions[i].getIndexPosition(cur_indices[i])+1) < dimensions[i].size()){
						cur_indices[i] = dimensions[i].indexes[nextPos];
						
						wrapAround = false;
						break;
					}else{
						cur_indices[i] = dimensions[i].indexes[0];
					}
				}
			}
			if(wrapAround){
				break;
			}
		}		
		return result;
	}
	
	
	@Override
	public String toString(){
		// Layout: a header of dimension names. No dimensions prints the single value, and one
		// dimension prints one line per index. Otherwise each combination of the dimensions from
		// the third on gets a table, with the first dimension as rows and the second as columns.
		StringBuilder result = new StringBuilder();
		
		if(this.dimensions.length > 0){
			result.append("[ ");
		}
		
		for(int i=0;i<this.dimensions.length;i++){
			result.append(this.dimensions[i].getName());
			result.append((i==this.dimensions.length-1)?" ]":", ");
		}
		
		if(this.dimensions.length == 0){
			result.append(Utilities.format(data[0]));
			return result.toString();			
		}		
		Dimension dim0=dimensions[0];
		// Width of the widest row label, shared by all tables.
		int maxl0=0;
		for(int k=0;k<dim0.size();k++){
			maxl0=Math.max(maxl0,dim0.getIndexName(dim0.indexes[k]).length());
		}
		if(this.dimensions.length==1){
			for(int k=0;k<dim0.size();k++){
				int indexValue=dim0.indexes[k];
				result.append(EngineHelpers.lineSeparator);
				append(result, dim0.getIndexName(indexValue), maxl0);
				// With a single dimension the stride is 1, so position k is data[k].
				result.append(Utilities.format(data[k]));
			}
			return result.toString();
		}
		Dimension dim1=dimensions[1];
		int[] indexes1=new int[dimensions.length];
		for(int k=2;k<dimensions.length;k++){
			indexes1[k]=dimensions[k].indexes[0];
		}
		
		int[] maxl1=new int[dim1.size()];
		while(true){
			if(dimensions.length>2){
				// The first two dimensions show as ".." in the slice header, since they span the
				// table.
				result.append(EngineHelpers.lineSeparator).append("[ ..").append(", ").append("..").append(", ");
				for(int k=2;k<dimensions.length;k++){
					result.append(dimensions[k].getIndexName(indexes1[k]));
					result.append((k<dimensions.length-1)? ", ":" ]:");
				}
			}
			// Column widths are recomputed per table from the index name and the widest formatted
			// value.
			for(int k=0;k<dim1.size();k++){
				maxl1[k]=dim1.getIndexName(dim1.indexes[k]).length();
			}
			for(int i=0;i<dim0.size();i++){
				indexes1[0]=dim0.indexes[i];
				for(int j=0;j<dim1.size();j++){
					indexes1[1]=dim1.indexes[j];
					maxl1[j]=Math.max(maxl1[j],Utilities.format(get(indexes1)).length());
				}
			}
			
			result.append(EngineHelpers.lineSeparator);
			append(result,"",maxl0);
			for(int j=0;j<dim1.size();j++){
				append(result,dim1.getIndexName(dim1.indexes[j]),maxl1[j]);
			}
			
			for(int i=0;i<dim0.size();i++){
				indexes1[0]=dim0.indexes[i];
				result.append(EngineHelpers.lineSeparator);
				append(result,dim0.getIndexName(indexes1[0]),maxl0);
				for(int j=0;j<dim1.size();j++){
					indexes1[1]=dim1.indexes[j];
					append(result,Utilities.format(get(indexes1)),maxl1[j]);
				}
				
			}
			
			// Advance the indices of the remaining dimensions
			boolean b=true;
			// Same odometer advance as in operationOnSubset, over the dimensions from the third
			// on.
			for(int k=2;k<dimensions.length;k++){
				int pos;
				if((pos=dimensions[k].getIndexPosition(indexes1[k])+1)<dimensions[k].size()){
					indexes1[k] = dimensions[k].indexes[pos];
					b=false;
					break;
				}else{
					indexes1[k] = dimensions[k].indexes[0];
				}
			}
			if(b){
				break;
			}
		}
		return result.toString();
	}
	
	private static void append(StringBuilder sb, String text, int len){
		// Pads to len and adds 3 spaces of separation. Len 5 and "ab" give 6 spaces. Text longer
		// than len + 3 gets no padding.
		int s=len-text.length()+3;
		sb.append(text);
		for(int i=0;i<s;i++){
			sb.append(' ');
		}
	}
	
}
