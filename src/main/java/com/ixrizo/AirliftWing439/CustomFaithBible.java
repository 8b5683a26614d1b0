/*
 * Shows a two-spinner picker for a Bible book and chapter, plus a flipper of formatted quotes, and
 * opens the chosen chapter's link in a web view activity. Each onResume rebuilds the quote views
 * and calls retreiveFeed. That method downloads the Bible model while none with testaments is
 * cached, and otherwise replays the cached one through onGsonReceived. A successful result goes to
 * setData, which builds BookSpinnerAdapter and restores earlier selections. Picking a book runs
 * spinnerSelector, which loads that book's chapters into the single ChapterAdapter, while
 * prevBookPosition and prevChapterPosition carry the selections between the listeners and setData.
 */
package com.ixrizo.AirliftWing439;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FaithService.Model.Bible;
import com.talredex.Mirivex.FaithService.Model.Bible.Book;
import com.talredex.Mirivex.FaithService.Model.Bible.BookGroup;
import com.talredex.Mirivex.FaithService.Model.Bible.Chapter;
import com.talredex.Mirivex.FaithService.Model.Bible.Testament;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives the feed result through onGsonReceived, either from the download task or directly from
 * retreiveFeed when a model is already cached.
 */
public class CustomFaithBible extends BaseFrameActivity implements OnGsonRetreivedListener {

	/**
	 * Cached model, kept across resumes so a later onResume reuses it instead of downloading again
	 * when it has at least one testament.
	 */
	private Bible bible;
	private BookSpinnerAdapter spinnerAdapter;
	private Spinner bookSpinner;
	private Spinner chapterSpinner;
	/**
	 * Stays null until the first book is picked; the submit handler treats null as no book chosen,
	 * and updateChapterBook creates it once and then swaps books into it.
	 */
	private ChapterAdapter chapterAdapter = null;
	private Book selectedBook;
	private ImageView submitImage;
	private DownloadOrRetreiveTask task;
	private ViewFlipper quoteFlipper;
	/**
	 * Last chosen flat book-list position and chapter position; 0 means nothing chosen yet, since
	 * position 0 of the book list is a group header. setData uses them to restore the selections
	 * after rebuilding the adapter.
	 */
	private int prevBookPosition, prevChapterPosition;
	/**
	 * Pixel sizes for 10, 15 and 45 dp used as row padding in both adapters; for example density
	 * 1.5 gives 15, 22 and 67 after truncation.
	 */
	private int DIP_10, DIP_15, DIP_45;
	private GestureDetector gesturesListener;
	
	/**
	 * Replaced in onCreate by the intent's quotes extra; onResume iterates it to fill the flipper.
	 */
	private ArrayList<String> quoteList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//banner stuff
		String strTitle=getIntent().getStringExtra("Title");
		// Falls back to the default Bible heading when the launching intent gives no Title extra.
		if(strTitle==null)
			setActivityTitle(getResources().getString(R.string.bible_heading));
		else
			setActivityTitle(strTitle);
				
        setContentPane(R.layout.faithservice_bible_main);
        
        
        DIP_10 = (int) (ApplicationController.density*10);
    	DIP_15 = (int) (ApplicationController.density*15);
    	DIP_45 = (int) (ApplicationController.density*45);
    	
    	quoteList = getIntent().getStringArrayListExtra("quotes");
    	quoteFlipper = (ViewFlipper) findViewById(R.id.faithservice_quote_flipper);
		
        bookSpinner = (Spinner) findViewById(R.id.faithservice_biblepicker_bookSpinner);
        bookSpinner.setOnItemSelectedListener(spinnerSelector);
        
        chapterSpinner = (Spinner) findViewById(R.id.faithservice_biblepicker_chapterSpinner);
        submitImage = (ImageView) findViewById(R.id.faithservice_biblepicker_submitImage);
        
        // Opens the selected chapter only once a book has been picked; before that, the dialog's
        // Ok button closes the activity with finish.
        submitImage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(chapterAdapter != null){
					// The spinner position indexes straight into the adapter's chapter list, since
					// getItemLink and getItem both read chapters by position.
					int chapter = chapterSpinner.getSelectedItemPosition();
					String link = chapterAdapter.getItemLink(chapter);
					// A chapter without a link does nothing on submit.
					if(link != null){
						
						Intent intent = new Intent (CustomFaithBible.this, URLWebView.class);
						intent.putExtra("Url", link);
						// The event label is the book title, a dash and the chapter title, read
						// from the current positions of both spinners.
						addTrackEvent("FaithService", "Bible Chapter Selected", 
								((Book) spinnerAdapter.getItem(bookSpinner.getSelectedItemPosition())).getTitle() + " - " + chapterAdapter.getItem(chapter).getTitle() ,  
								0);

						startActivityForResult(intent, 0);
						
					}
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(CustomFaithBible.this);
					builder.setCancelable(false);
					builder.setMessage(R.string.faithservice_message_selectbook)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int whichButton) {
				        	   finish();
				            }
				        });
					AlertDialog alert = builder.create();
					alert.show();
				}
			
			}
		});
        
		// Sets the accessibility focus order from the back arrow through both labels and spinners
		// to the submit image.
		if(ApplicationController.isAccessibilityEnabled()){
	    	this.getFocusFlowToContent(new int[]{
	    													R.id.common_topbar_leftarrow,
	    													R.id.faithservice_biblepicker_bookText,
	    													R.id.faithservice_biblepicker_bookSpinner,
	    													R.id.faithservice_biblepicker_chapterText,
	    													R.id.faithservice_biblepicker_chapterSpinner,
	    													R.id.faithservice_biblepicker_submitImage
	    											});
	    	setFocusFlowRightToBB(submitImage,R.id.faithservice_biblepicker_submitImage);
	    }        
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		retreiveFeed();
		LayoutInflater factory = LayoutInflater.from(CustomFaithBible.this);

	    TextView quoteField;    
	    // Clearing first stops repeated resumes from stacking copies of every quote in the
	    // flipper.
	    quoteFlipper.removeAllViews();
	    for(String quoteItem : quoteList) {
	   	 quoteField= (TextView) factory.inflate(R.layout.faithservice_bible_quote_row, null);
	   	 
	   	 android.view.ViewGroup.LayoutParams params= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	   	 quoteField.setText(processQuote(quoteItem));
	   	 quoteField.setGravity(Gravity.CENTER_VERTICAL);
	   	 quoteFlipper.addView(quoteField, params);
	    }
		
	}

	// Aligns the first styled span of the quote to the opposite side
	private CharSequence processQuote(String quoteStr) {
        SpannableStringBuilder convertedQuote = new SpannableStringBuilder(Html.fromHtml(quoteStr));
        // The extra space lets the alignment span end one character past the style span without
        // running off the text: if a styled run ends at the last character, end + 1 equals the new
        // length.
        convertedQuote.append(" ");
        StyleSpan[] styles = convertedQuote.getSpans(0, convertedQuote.length(), StyleSpan.class);
        if(styles.length >= 1){
        	StyleSpan style = styles[0];
            int start = convertedQuote.getSpanStart(style);
            // For a style span covering characters 10 to 18, the alignment covers 10 to 19, taking
            // in the character after the styled run.
            int end = convertedQuote.getSpanEnd(style) + 1;
            convertedQuote.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return(convertedQuote);
    }
	
	
	protected void retreiveFeed() {
		// setData hides the progress bar again once the spinners are built.
		progressBar.setVisibility(View.VISIBLE);
		// Downloads when no model is cached or it has no testaments; otherwise it replays the
		// cached model as a status 200 result, rebuilding the spinners without a network call.
		if(bible == null || bible.getTestaments().isEmpty()) {
		task = new DownloadOrRetreiveTask(this, "bible", null, "bible", Utils.buildFeedUrl(this, R.string.faithbible), bible, Bible.class, false, this);
		task.execute();
		}
		else
			onGsonReceived(bible, 200);

	}
	
	/**
	 * Rebuilds the book adapter from the current model and reapplies saved positions; the book
	 * spinner's selection listener does the chapter loading.
	 */
	protected void setData() {

		spinnerAdapter = null;
		
		spinnerAdapter = new BookSpinnerAdapter(context, bible.getTestaments());
		bookSpinner.setAdapter(spinnerAdapter);
		bookSpinner.setVisibility(View.VISIBLE);
		chapterSpinner.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		
		// With no saved book, row 1 is selected, which is the first book when the first group is
		// not empty; this fires spinnerSelector to load its chapters. A list holding only one
		// header row gets no selection.
		if(prevBookPosition == 0 && spinnerAdapter.getCount() > 1)
			bookSpinner.setSelection(1, false);
		
		// Restoring the saved position does not reload chapters, because spinnerSelector ignores a
		// position equal to prevBookPosition. The chapter adapter keeps that book's chapters, so
		// the saved chapter below still applies.
		if(prevBookPosition != 0)
			bookSpinner.setSelection(prevBookPosition, false);
		
		if(prevChapterPosition != 0)
			chapterSpinner.setSelection(prevChapterPosition, false);
		
	}
	
	
	/**
	 * Flattens testaments into one list in which each book group is a header row followed by its
	 * books; headerPositions maps header rows back to their group, so any row can be resolved by
	 * position.
	 */
	private class BookSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
		
		public static final int TYPE_SECTION = 1;
		public static final int TYPE_TEXT = 2;
		
		private ArrayList<Testament> testaments;
		private int listSize = 0;
		// list position of each group header -> {testament index, group index}
		private LinkedHashMap<Integer, Integer[]> headerPositions = new LinkedHashMap<Integer, Integer[]>();
		
		public BookSpinnerAdapter(Context context, List<Testament> list) {
			super();
			
			// The cast requires the model's list to be an ArrayList.
			testaments = (ArrayList<Testament>) list;
			int testamentIndex = 0;
			for(Testament t : testaments) {
				int groupIndex = 0;
				for(BookGroup group: t.getBookGroups()) {
					// Worked example: groups of 5 and 3 books in the first testament and 4 in the
					// second give headers at 0, 6 and 10 and listSize 15.
					headerPositions.put(listSize, new Integer[]{testamentIndex, groupIndex++});
					listSize += 1 + group.getBooks().size() ;
				}
				testamentIndex++;
			}
		}

		
		@Override
		public int getCount() {
			return listSize;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			
			// Header rows return a String of testament title and group title joined by a colon;
			// book rows return a Book, so callers cast by row type.
			if(headerPositions != null && headerPositions.containsKey(position)) {
				Integer[] index = headerPositions.get(position);
				return testaments.get(index[0]).getTitle() + " : " + 
						testaments.get(index[0]).getBookGroups().get(index[1]).getTitle();
			}
			else {
				int firstBookPosition = 0;
				Integer[] groupIndex = new Integer[]{0,0};
				// Finds the last header before position; with the example headers, position 8
				// finds header 6, group {0,1}, first book at 7, and returns that group's book 1.
				// Cost grows with position.
				for(int i = 0; i < position; i++) {
					if(headerPositions != null && headerPositions.containsKey(i)) {
						groupIndex = headerPositions.get(i);
						firstBookPosition = i+1;
					}
				}
				return testaments.get(groupIndex[0]).getBookGroups()
									.get(groupIndex[1]).getBooks().get(position - firstBookPosition);
			}
		}

		@Override
		public boolean isEnabled(int position) {
			if(headerPositions == null || !headerPositions.containsKey(position))
				return true;
			else
				return false;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position) {
			if(headerPositions != null && headerPositions.containsKey(position))
				return TYPE_SECTION;
			else
				return TYPE_TEXT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			view = ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, null);
			TextView tvRow = (TextView) view.findViewById(android.R.id.text1);
				
			int type = getItemViewType(position);
			switch(type) {
			case TYPE_SECTION:
				tvRow.setText((String)getItem(position));
				break;
			case TYPE_TEXT:
				
				Book book = (Book)getItem(position);
				if(book != null)
					tvRow.setText(book.getTitle());
				else
					tvRow.setText("");
				// Only book rows get the extra padding and the state color list;
				// duplicateParentState lets the text color follow the row's pressed or selected
				// state.
				tvRow.setPadding(DIP_15, DIP_10, DIP_45, DIP_10);
				tvRow.setTextColor(getResources().getColorStateList(R.drawable.faithservice_bible_spinnertext));
				tvRow.setDuplicateParentStateEnabled(true);
				break;
			}
			
			return context.getCustomRow(context, view);
				
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = null;
			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int type = getItemViewType(position);
			switch(type) {
			case TYPE_SECTION:
				view = inflater.inflate(R.layout.faithservice_bible_listheader, null);
				TextView tv = (TextView) view.findViewById(R.id.faithservice_listheader_header);
				// Null checks let the header and row layouts lack their text view without failing.
				if(tv != null){
					tv.setText((String)getItem(position));
				}
				break;
			case TYPE_TEXT:
				view = inflater.inflate(R.layout.faithservice_bible_listrow, null);
				TextView tvRow = (TextView) view.findViewById(R.id.faithservice_listrow_entry);
				Book book = (Book)getItem(position);
				if(book != null && tvRow != null)
					tvRow.setText(book.getTitle());
				else if(tvRow != null)
					tvRow.setText("");
				break;
			}
			return context.getCustomRow(context, view);
		}
	}
	
	/**
	 * Keeps its own chapter list and count instead of the ArrayAdapter's, so setBook can swap in
	 * another book's chapters and notify the spinner without a new adapter.
	 */
	private class ChapterAdapter extends ArrayAdapter<Chapter> {
		
		private List<Chapter> chapters;
		private int count;
		
		public ChapterAdapter(Context context, int textViewResourceId,
				List<Chapter> objects) {
			super(context, textViewResourceId, objects);
			
			chapters = objects;
			count = objects.size();
		}
		
		
		public void setBook(Book selectedBook) {
			
			chapters = selectedBook.getChapters();
			count = chapters.size();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		public String getItemLink(int position) {
			return chapters.get(position).getLink();
		}
		
		@Override
		public Chapter getItem(int position) {
			return chapters.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses convertView when the spinner supplies one; each row stores its chapter link
			// as the view's tag.
			if(convertView == null) {
				convertView = ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(chapters.get(position).getTitle());
			tv.setTextColor(getResources().getColorStateList(R.drawable.faithservice_bible_spinnertext));
			tv.setDuplicateParentStateEnabled(true);
			convertView.setPadding(DIP_15, DIP_10, DIP_45, DIP_10);
			convertView.setTag(chapters.get(position).getLink());
			
			
			return convertView;
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			
			if(convertView == null) {
				convertView = ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.directory_common_listrow, null);
			}
			
			TextView tv= (TextView) convertView.findViewById(R.id.directory_listrow_entry);
			tv.setText(chapters.get(position).getTitle());
			convertView.setTag(chapters.get(position).getLink());
			
			return convertView;
			
		}
		
	}
	
	@Override
	public void onGsonReceived(Object modelData, int statusCode) {
		
		// Status 200 with a non-empty model builds the spinners; 200 with a null or empty model
		// shows dialog 0, and any other status shows dialog 1.
		if(statusCode == 200) {
			bible = (Bible) modelData;
			if(bible != null && !bible.getTestaments().isEmpty())
				setData();
			else
				showDialog(0);
		}
		else {
			showDialog(1);
		}
	}

	/**
	 * Records the chosen chapter so setData can restore it after the book adapter is rebuilt.
	 */
	private AdapterView.OnItemSelectedListener chapterSelector = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(chapterAdapter != null) {
				prevChapterPosition = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {			
		}
		
	};
	
	/**
	 * The first call creates the adapter and wires the chapter listener. Each call resets the
	 * spinner's adapter, swaps in the book's chapters and clears the saved chapter, since the old
	 * index belongs to another book.
	 */
	protected void updateChapterBook(Book selectedBook) {
		if(chapterAdapter == null){
			chapterAdapter = new ChapterAdapter(context, android.R.layout.simple_spinner_item, selectedBook.getChapters());
			chapterSpinner.setOnItemSelectedListener(chapterSelector);
		}
		chapterSpinner.setAdapter(chapterAdapter);
		chapterAdapter.setBook(selectedBook);
		prevChapterPosition = 0;
	}

	private AdapterView.OnItemSelectedListener spinnerSelector = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Skips position 0, the opening header, and a repeat of the current book, so restoring
			// the same row keeps the chapter list and saved chapter; later header rows are
			// disabled in the drop-down.
			if(spinnerAdapter != null && position != 0 && position != prevBookPosition) {
				selectedBook = (Book) spinnerAdapter.getItem(position);
				updateChapterBook(selectedBook);
				// Saved only after the chapters load, so the repeat check above compares against
				// the book now shown.
				prevBookPosition = position;
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	};
	

}
