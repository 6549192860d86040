/*
 * Lists the user's stored phrases, loaded from the server, in one of two modes chosen by the
 * "type" extra. In mode 0 the list gets an extra first row that builds a signature, and tapping
 * any row returns its text as the "words" result and closes the page. In mode 1 only phrases with
 * an id are kept, there is no extra row and taps do nothing. In both modes a long press opens a
 * delete menu, and the right title button opens an add dialog. Each delete or add runs a server
 * task and then calls refreshWords, which rebuilds words and wordsArray, the two lists that the
 * click handlers index into.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.tellafen.mail.cache.model.WordsInfo;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.server.request.CommonLanguageRequest;
import com.tellafen.mail.server.response.CommonLanguageResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//插入常用语
public class InsertWordsActivity extends MailBaseActivity {
	private List<WordsInfo> words;
	private ListView wordsList;
	/**
	 * 0 is insert mode and 1 is edit mode; it stays 0 when the intent has no "type" extra.
	 */
	private int type=0;
	/**
	 * The strings shown in the list; in mode 0 index 0 is the signature row, so wordsArray[i+1]
	 * holds words[i].
	 */
	private String [] wordsArray;
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.insert_words);
		type=getIntent().getIntExtra("type", type);
		if(type==1){
			initTitle("编辑常用语","返回",R.drawable.btn_add_selector,0);
		}else{
			initTitle("插入常用语","返回",R.drawable.btn_add_selector,0);
		}
		wordsList=(ListView)findViewById(R.id.words_list);
	}
	@Override
	protected void initContent() {
		super.initContent();
		// Loading is asynchronous, so the listeners below are attached before any adapter exists.
		refreshWords();
		wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(type==0){
					Intent intent=new Intent();
					// Row 0 is the signature row: full-width spaces, the user's name, two line
					// breaks, more spaces, then today's date in the yyyy年MM月dd日 pattern.
					if(position==0){
						SimpleDateFormat formatter=new SimpleDateFormat("yyyy年MM月dd日");
						UserContext userContext=mApplication.getUserContext();
						intent.putExtra("words", "　　　　　　　　　　　　　　　　　　　　　　　" +userContext.getName()+
								"\n\n　　　　　　　　　　　　　　　　　　　　　　　　　　" + formatter.format(new Date()));
					}else{
						// position indexes wordsArray directly, since that array already includes
						// the signature row.
						intent.putExtra("words",wordsArray[position] );
					}
					setResult(RESULT_OK,intent);
					finish();
				}
			}

			
		});
		wordsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The signature row in mode 0 offers no delete, yet the event is still consumed by
				// returning true.
				if(position == 0&&type==0){
				}else{
					Long cid;
					if(type==0){
						 // Subtracts one for the signature row; for example, position 3 maps to
						 // words index 2.
						 cid=words.get(position-1).getId();	
					}else{
						cid=words.get(position).getId();
					}
					// Mode 0 does not filter out phrases without an id, so those rows get no
					// delete menu.
					if(cid!=null){
						
						AlertDialog.Builder builder = new AlertDialog.Builder(InsertWordsActivity.this);
						ListView listView = new ListView(InsertWordsActivity.this);
						listView.setAdapter(new ArrayAdapter<String>(InsertWordsActivity.this,
								android.R.layout.simple_list_item_1,new String[]{"删除"}));
						builder.setView(listView);
						final AlertDialog dialog = builder.create();
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

							@Override
							public void onItemClick(final AdapterView<?> parent, final View view,
										final int position, final long id) {
								// Either outcome dismisses the menu, so it stays open while the
								// delete runs.
								TaskManager.getManager().submit(new Task(){

									@Override
									protected int doBackground() throws Exception {

										ServerManager.getManager(mContext).deleteCommonLanguage(CommonLanguageRequest.delete(cid));
										return RESULT_SUCCESS;
									}

									@Override
									protected void onSuccess() {
										dialog.dismiss();
										// Reloads from the server so the list reflects the
										// deletion.
										refreshWords();
									}

									@Override
									protected void onException(Exception e) {
										dialog.dismiss();
										Toast.makeText(InsertWordsActivity.this, "无法删除短语", Toast.LENGTH_LONG).show();
									}
									
								});
								
							}
							
						});
						dialog.show();
					}
				}
				return true;
			}
			
		});
	}
	
	@Override
	public void onRightBtnClicked() {
		super.onRightBtnClicked();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("插入常用语");       

        LayoutInflater inflater = getLayoutInflater();
        View view=inflater.inflate(R.layout.add_words, null);
        final EditText t=(EditText)view.findViewById(R.id.editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry shows a notice instead of submitting; the input dialog still
                // closes because it is a standard positive button.
                if(t.getText().toString().length()==0){
                    	AlertDialog.Builder builder = new AlertDialog.Builder(InsertWordsActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("插入常用语不能为空！");
                        builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                }else{
                	TaskManager.getManager().submit(new Task(){

        				@Override
        				protected int doBackground() throws Exception {

        					// The text is read from the dialog field again when the task runs, not
        					// when the button was pressed.
        					ServerManager.getManager(mContext).addCommonLanguage(CommonLanguageRequest.add(t.getText().toString()));
        					return RESULT_SUCCESS;
        				}

        				@Override
        				protected void onSuccess() {
        					Toast.makeText(InsertWordsActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
        					refreshWords();
        				}

        				@Override
        				protected void onException(Exception e) {
        					Toast.makeText(InsertWordsActivity.this, "无插入短语", Toast.LENGTH_LONG).show();		
        				}
        				
        			});
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
            }
        });
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       // Finishes the page, then still passes the key on to the base handler.
	       finish();
	    }  
	    return super.onKeyDown(keyCode, event);
	}  
/**
 * 刷新常用语列表
 */
	private void refreshWords() {
		TaskManager.getManager().submit(new Task() {
			private CommonLanguageResponse response;
			
			@Override
			protected int doBackground() throws Exception {
				response = ServerManager.getManager(mContext)
						.listCommonLanguage(CommonLanguageRequest.list());
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				List<WordsInfo> temp=response.getCls();
				// Edit mode drops entries with a null id so that every row shown can be deleted.
				if(type==1){
					words=new ArrayList<WordsInfo>();
					for(WordsInfo wi:temp){
						if(wi.getId()!=null)
							words.add(wi);
					}
				}else{
					words=temp;
				}
				// Mode 0 adds one slot for the signature row; for example, 3 phrases give an array
				// of 4.
				int size=words.size();
				if(type!=1)
					size=size+1;
				wordsArray=new String[size];
				if(type!=1)
					wordsArray[0] = "插入落款";
				// The loop bound is the array length, but it breaks at words.size(); with 3
				// phrases in mode 0, i runs 0 to 2, fills slots 1 to 3, and stops at i = 3.
				for(int i=0;i<wordsArray.length;i++){
					int j = 0;
					if(type!=1)
						j=1;
					if(i==words.size())
						break;
					else
					wordsArray[i+j] = words.get(i).getWordsText();
				}
				// The view is looked up again and a new adapter is set on every refresh, replacing
				// the old rows.
				wordsList=(ListView)findViewById(R.id.words_list);
				wordsList.setAdapter(new ArrayAdapter<String>(InsertWordsActivity.this,
					R.layout.insert_mail_item, R.id.textWords,wordsArray));
			
			}

			@Override
			protected void onException(Exception e) {
				// Uses the application context for the toast and shows the raw exception message.
				Toast.makeText(mApplication, e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		});
	}

}
