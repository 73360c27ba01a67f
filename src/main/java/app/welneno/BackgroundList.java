/*
 * Lets the user choose a background, either from a grid of bundled drawables or by picking a
 * gallery image and having a crop app cut it to the size of the bg_ll view. The choice goes into
 * the "setting" preferences: a grid tap stores its position under "background", while a finished
 * crop stores -1 there and the image path under "backgroundStr". The gallery path runs in order:
 * onClick measures and stores the view size, then starts the picker. The picker's result reads
 * that size back, creates the output file and starts the crop app. The crop result records the
 * file. myFile must survive activity recreation between those steps, so it is kept in the saved
 * instance state.
 */
package app.welneno;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BackgroundList extends Activity implements View.OnClickListener{
	
	/**
	 * Request codes that let onActivityResult tell the picker's result from the crop app's result.
	 */
	private static final int REQUEST_GALLERY =0;
	private static final int REQUEST_CROP_PICK =1;
	
	Intent intent;
	
	/**
	 * Grid positions match indexes here, so the position saved under "background" can be turned
	 * back into a resource id by returnBitmapIndex.
	 */
	static int [] BitmapList ={
		R.drawable.backa0,
		R.drawable.backa1,
		R.drawable.backa2,
		R.drawable.backa3,
		R.drawable.backa4,
		R.drawable.backa5,
		R.drawable.backa6,
		R.drawable.backa7,
		R.drawable.backa8,
		R.drawable.backa9,
		R.drawable.back,
		R.drawable.back1,
		R.drawable.back2,
		R.drawable.back3,
		R.drawable.back4,
		R.drawable.back5,
		R.drawable.back6,
		R.drawable.back7
	};
	
	/**
	 * Expects an index from 0 to BitmapList.length - 1; the -1 stored for a cropped image is
	 * outside that range and must be handled before calling.
	 */
	public static int returnBitmapIndex(int i){
		
		return BitmapList[i];
	}
	
	static Bitmap img;
	public static Bitmap getBitmap(){
		return img;
	}
	
	File myFile;
	/**
	 * Zero means the view has not been measured; getViewSize returns 0 for a view that has not
	 * been laid out yet.
	 */
	int viewWidth=0;
	int viewHeight=0;
	String TAG = "welneno.BackgroundList";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i(TAG,"start");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		intent =getIntent();
		setContentView(R.layout.backgroundlist);
		// The crop app writes to myFile, which a recreated activity takes over.
		if(savedInstanceState!=null){
			myFile =(File)savedInstanceState.getSerializable("myFile");
		}

		Button buttonPhoto = (Button)findViewById(R.id.button_photo);
		buttonPhoto.setOnClickListener(this);//手動で読み込むボタン
		
		//リストにリソース(BitmapList)から背景を読み込む
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		// Every drawable is decoded at full size up front, and the adapter holds all of them at
		// once.
		int num_of_bitmap = BitmapList.length;
		for(int i=0; i<num_of_bitmap; i++){
			Bitmap bm = BitmapFactory.decodeResource(getResources(), BitmapList[i]);
			list.add(bm);
		}
		
		//リストをgvにセットしてgvに表示。 list_item.xmlにて宣言したレイアウトを使用して表示する。
		BitmapAdapter bitmapadapter = new BitmapAdapter(getApplicationContext(),R.layout.list_item,list);
		GridView gv = (GridView) findViewById(R.id.image_grid);
		gv.setAdapter(bitmapadapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the tapped grid position, which is the index into BitmapList.
				SharedPreferences.Editor spEdit =getSharedPreferences("setting",MODE_PRIVATE).edit();
						spEdit.putInt("background",position);
						spEdit.commit();
						// Hands back the same Intent that launched this activity, with RESULT_OK.
						setResult(RESULT_OK,intent);
						finish();
			}
		});
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Lets a recreated activity still find the file the crop app is writing to.
		outState.putSerializable("myFile",myFile);
	}

	public void onClick(View view){//ボタンを押したらアルバムを開いて画像選択
		Log.i(TAG,"onClick");
		Intent IntentToGetImage = new Intent();
		IntentToGetImage.setType("image/*");
		IntentToGetImage.setAction(Intent.ACTION_PICK);
		
		getViewSize();
		// Only non-zero sizes are stored, so a measurement taken before layout leaves earlier
		// stored values in place.
		if(viewWidth!=0){
			saveSharedP_int("setting","viewWidth",viewWidth);
		}
		if(viewHeight!=0){
			saveSharedP_int("setting","viewHeight",viewHeight);	
		}
		
		startActivityForResult(IntentToGetImage,REQUEST_GALLERY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int ResultCode,Intent data){
		Log.i(TAG,"onActivityResult");
		
		if(requestCode==REQUEST_GALLERY&&ResultCode==RESULT_OK){
			
			Uri uri = data.getData();
			Log.i(TAG,"uri="+uri.toString());
			
			viewWidth =getSharedPreferences("setting",MODE_PRIVATE).getInt("viewWidth",0);
			// The || short-circuits, so viewHeight is read from preferences only when a stored
			// width exists. If either value is 0, both are measured again.
			if(viewWidth ==0 ||(viewHeight =getSharedPreferences("setting",MODE_PRIVATE).getInt("viewHeight",0)) ==0){
				getViewSize();
			}
			myFile =createNewFile();
			
			//画像を選択したのに（URIを取得した）選択した画像を表示するためのActivityを開始するためのintentを作る
			Intent intentToCROP = new Intent("com.android.camera.action.CROP");
			intentToCROP.setData(uri);
			
			Log.i(TAG,"before set viewWidth="+viewWidth+" viewHeight="+viewHeight);
			intentToCROP.putExtra("outputX",viewWidth);
			intentToCROP.putExtra("outputY",viewHeight);
			// Sets the crop aspect ratio equal to the output size, for example 720:1280 for a
			// 720x1280 view.
			intentToCROP.putExtra("aspectX",viewWidth);//出力画像のアスペクト比の設定
			intentToCROP.putExtra("aspectY",viewHeight);
			// This is integer division, so a 720x1280 view logs 1280/720 = 1.
			Log.i(TAG,"aspectY="+viewHeight/viewWidth);
			intentToCROP.putExtra("scale",true);
			intentToCROP.putExtra("noFaceDetection",true);
			
			// The crop app writes its JPEG to myFile rather than returning the image data.
			intentToCROP.putExtra("output",Uri.fromFile(myFile));
			intentToCROP.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.name());
			
			startActivityForResult(intentToCROP,REQUEST_CROP_PICK);
			
		
		}
		
		
		// This is a separate if, not an else, because the same callback delivers both request
		// codes.
		if(requestCode==REQUEST_CROP_PICK&&ResultCode==RESULT_OK){
			
			String uristring= myFile.getAbsolutePath();
			// -1 tells readers of "background" to use the file path stored under "backgroundStr"
			// instead of a drawable.
			saveSharedP_int("setting","background",-1);
			
			
			Log.i(TAG,"uri="+uristring);
			saveSharedP_str("setting","backgroundStr",uristring);
			// Finishes without setResult, unlike the grid path, so the caller gets the default
			// result code.
			finish();
		}
		
	}

	/**
	 * field is the preferences file name; commit() writes synchronously before returning.
	 */
	public void saveSharedP_str(String field,String key,String value){
		SharedPreferences sp =getSharedPreferences(field,MODE_PRIVATE);
		SharedPreferences.Editor spEditor =sp.edit();
		spEditor.putString(key,value);
		spEditor.commit();
	
	}
	public void saveSharedP_int(String field,String key,int value){
		SharedPreferences sp =getSharedPreferences(field,MODE_PRIVATE);
		SharedPreferences.Editor spEditor =sp.edit();
		spEditor.putInt(key,value);
		spEditor.commit();
	
	}
	
	public void getViewSize(){
		View v =findViewById(R.id.bg_ll);
		
		viewWidth =v.getWidth();
		viewHeight =v.getHeight();
		Log.i(TAG,"getViewSize viewWidth="+(viewWidth)+" viewHeight="+(viewHeight));
	}
	
	public File createNewFile(){
		
		Date date =new Date();
		// The timestamp has millisecond precision, giving 17 digits for a four-digit year, so
		// files made in different milliseconds get different names.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyMMddHHmmssSSS");
		String filename =sdf.format(date)+".jpg";
		
		File sdCard = Environment.getExternalStorageDirectory();
		String dirPath = sdCard.getAbsolutePath()+"/Gmail";
		File dir = new File(dirPath);
		// mkdir creates only the last directory level, and its result is not checked.
		if(!dir.exists()){
			dir.mkdir();
		}
		
		return new File(dir,filename);
	}
	
}
