package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApprovalData{
	/**
	 * Holds one of Enum, StringData or TrueFalse; callers of getApprovalData must check which one.
	 */
	private Object data=null;
	
	public ApprovalData(Enum data){
		this.data=data;
	}
	
	public ApprovalData(StringData data){
		this.data=data;
	}
	
	public ApprovalData(TrueFalse data){
		this.data=data;
	}
	
	/**
	 * Retrieves the ApprovalData.
	 * 
	 * @return java.lang.Object whose actual type depends on the contents of the data parameter passed to ApprovalData.
	 */
	public Object getApprovalData(){
		return data;
	}
	
	/**
	 * Object to hold string answers.
	 *
	 */
	public static class StringData{
		public static final short ALPHA=1;
		public static final short ALPHA_NUMERIC=2;
		public static final short NUMERIC=3;
		/**
		 * Any negative bound disables that check, since the tests are "> -1".
		 */
		private short minLen=-1;
		private short maxLen=-1;
		private short type=0;
		private String answer=null;

		/**
		 * minLen or maxLen should be -1 if it will not be used.
		 * 
		 * @param minLen min length.
		 * @param maxLen max length.
		 * @param type One of the types above; any other value becomes ALPHA.
		 */
		public StringData(short minLen, short maxLen, short type){
			// Any unknown type becomes ALPHA, so type is always one of the three constants.
			if ((type != ALPHA) && (type != ALPHA_NUMERIC) && (type != NUMERIC))
				this.type = ALPHA;
			else
				this.type = type;

			this.minLen=minLen;
			this.maxLen=maxLen;
		}

		/** 
		 * minLen or maxLen should be -1 if it will not be used.
		 * This defaults the type to ALPHA.
		 * 
		 * @param minLen min length.
		 * @param maxLen max length.
		 */
		public StringData(short minLen, short maxLen){
			this(minLen, maxLen, ALPHA);
		}
		
		public String getAnswer(){
			return answer;
		}
		
		public short getMaxLen(){
			return maxLen;
		}
		
		public short getMinLen(){
			return minLen;
		}

		public short getType(){
			return type;
		}

		/**
		 * Lengths are checked before characters, and answer changes only if every check passes; a
		 * rejected answer keeps the earlier one. A null answer throws NullPointerException,
		 * because a pattern is always matched. An empty answer passes every type: "" with minLen
		 * -1 is accepted.
		 */
		public void setAnswer(String answer) throws IOException{
			if ((minLen > -1) && (answer.length() < minLen))
			    throw new IOException("TOO_SHORT");
			
			if ((maxLen > -1) && (answer.length() > maxLen))
				throw new IOException("TOO_LONG");

			// Only ASCII letters pass, so "é" gives WRONG_TYPE.
			if (type == ALPHA) {
				Matcher m=Pattern.compile("[^a-zA-Z]").matcher(answer);
				if (m.find())
					throw new IOException("WRONG_TYPE");
			} else if (type == ALPHA_NUMERIC) {
				Matcher m=Pattern.compile("[^a-zA-Z0-9]").matcher(answer);
				if (m.find())
					throw new IOException("WRONG_TYPE");
			} else if (type == NUMERIC) {
				Matcher m=Pattern.compile("[^0-9]").matcher(answer);
				if (m.find())
					throw new IOException("WRONG_TYPE");
			}

			this.answer = answer;
		}
	}
	
	public static class Enum{
		private ArrayList<String> options=null;
		private String answer=null;
		
		
		/**
		 * Allows you to create an enum from a list of options. Only one choice is allowed to be made.
		 * 
		 * @param options The options to use when giving the user a choice.
		 */
		public Enum(ArrayList<String> options){
			// The list is kept by reference, so later changes to it change what setAnswer accepts.
			this.options=options;
		}
		
		public String getAnswer(){
			return answer;
		}

		public ArrayList<String> getOptions(){
			return options;
		}
		
		public void setAnswer(String answer) throws IOException{
			short index=0;

			if (options == null)
				throw new IOException("NO_OPTIONS");
			
			if (answer == null)
				throw new IOException("NO_MATCH");
			
			// Matching is exact and case-sensitive; a rejected answer leaves the earlier one in
			// place.
			while (index < options.size()){
				if (options.get(index).equals(answer)){
					this.answer=answer;
					return;
				} else
					index++;
			}

			throw new IOException("NO_MATCH");
		}
	}

	/**
	 * Object to Hold True/False answers.
	 *
	 */
	public static class TrueFalse{
		private String trueName=null;
		private String falseName=null;
		private boolean answer=false;

		/**
		 * Allows you to create a True/False option pair.
		 * 
		 * @param trueName The True value
		 * @param falseName The False value
		 */
		public TrueFalse(String trueName, String falseName){
			this.trueName=trueName;
			this.falseName=falseName;
		}

		public boolean getAnswer(){
			return answer;
		}

		public String getFalseName(){
			return falseName;
		}

		public String getTrueName(){
			return trueName;
		}

		public void setAnswer(boolean answer){
			this.answer=answer;
		}
	}
}
