/*
 * Shows live arrival predictions for each route and direction that serves one stop, and polls
 * again every refreshTime seconds while the screen is in front. onCreate builds the adapter and
 * finds the master stop from the intent extras. onResume starts polling through m_statusChecker,
 * which reposts itself on m_handler and launches one GetPredictionsAll task per round. Each task
 * fetches predictions, falls back to the shared cache when offline or empty, and turns every
 * direction into a Stop. It then swaps similarStops and data together on the UI thread and resets
 * the adapter. onPause, onStop and onDestroy remove the pending callbacks.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import opl.textc.R;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.pred.DirectionP;
import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.crowd.CrowdService;

public class SimilarStops extends ListActivity {
    /**
     * One label per row; its length is the adapter's row count. Because it is static it is reset
     * in onCreate, and it is replaced together with similarStops so the two stay the same length.
     */
    private static String[] data = new String[]{};
    private static final int MAX_RETRIES = 3;
    /**
     * Labels for btnPredSwitcher: COUNTDOWN_MODE is shown while clock time is on and CLOCK_MODE
     * otherwise, and switchPredMode reads the label back to pick the new mode.
     */
    static final String CLOCK_MODE = "View More";
    static final String COUNTDOWN_MODE = "View Less";
	private PreferencesUtil prefUtil;
	private ArrayList<Stop> similarStops;
    private Button btnPredSwitcher;

	/**
	 * Seconds between polls, multiplied by 1000 for postDelayed, so 15 gives a delay of 15000 ms.
	 */
	protected static final int refreshTime = 15; // 15 sec
	private Handler m_handler;
	private Context thisContext = this;
    private ProgressBar pb;
	private Stop masterStop;
	private EfficientAdapter adap;
	TextView descTxt = null;
	private SharedResources sharedResources;
	private RemoteAppConfig remoteAppConfig;
	private CrowdService crowdService;

	/**
	 * True when the screen was opened by stop ID rather than by stop tag and route tag;
	 * setDirDetailedText then draws every row in the gray style.
	 */
	private boolean inStopIDMode = false;

	private void hidePB() {
        pb.setVisibility(View.GONE);
    }

    private void showPB() {
        pb.setVisibility(View.VISIBLE);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
        Util.MaybeShowAdmobAd(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        remoteAppConfig = new RemoteAppConfig();
        crowdService = new CrowdService(remoteAppConfig);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.similar_stops);
        sharedResources = (SharedResources) getApplicationContext();
		descTxt = (TextView) findViewById(R.id.txtFavedMsgWarning);
		btnPredSwitcher =(Button) findViewById(R.id.btnPredSwitcher);
		similarStops = new ArrayList<Stop>();
		data = new String[]{};
		m_handler = new Handler();

        // Errors during preference setup are swallowed here; onResume repeats the same setup
        // without a catch.
        try{
            prefUtil = PreferencesUtil.instance(getBaseContext());
            prefUtil.setupPrefs(this);
        }catch(Exception e){
        }		

		adap = new EfficientAdapter(this);
		setListAdapter(adap);

		// Must follow setContentView, because it looks up the progress bar and header views.
		extractMasterStop();
		
	}

	/**
	 * A non-empty "stopTag" extra selects one stop by tag and route tag. Otherwise "stopID" is
	 * looked up and the first match is taken, and no match shows a toast and finishes. Any
	 * exception, including a null master stop when the header is set, also finishes the activity.
	 */
	private void extractMasterStop() {
		Bundle extras = getIntent().getExtras();	

		try {
            // pb is set here, not in onCreate, so showPB and hidePB rely on this method having run
            // first.
            pb = (ProgressBar) findViewById(R.id.similarStopsPB);
			if (extras != null) {
                String stopTag = extras.getString("stopTag");
				if (stopTag != null && !stopTag.equals("")) {
					String routeTag = extras.getString("routeTag");
					// This arrives as a given stop and route tag, and we're looking for
					// all other TAGS
					masterStop = Util.dh.selectStopRouteTag(stopTag, routeTag);
					inStopIDMode = false;
				} else{
					inStopIDMode = true;
					String stopIDNdx =  extras.getString("stopID");
					ArrayList<Stop> selectedStops =  Util.dh.selectStopsOnStopIDByInt(stopIDNdx);
					if(selectedStops != null && selectedStops.size() > 0){
						masterStop = selectedStops.get(0);
					} else{
						Toast.makeText(SimilarStops.this, stopIDNdx +" is not a valid stop ID, please try again.",  Toast.LENGTH_SHORT).show();       
						finish();
					}
				}

				TextView tv = (TextView) findViewById(R.id.txtSimilarStopsHeader);
				tv.setText(masterStop.getName());
			}
		} catch (Exception e) {
			// missing master stop
			finish();
		}
		
		// Records which stop was resolved, or that none was, so later crash reports carry that
		// context.
		if(masterStop != null){
			CrashReporter.log(String.format("Master stop id %s stopTag %s routeTag %s", masterStop.getStopId(), masterStop.getTag(), masterStop.getRouteTag()));
		} else{
			CrashReporter.log("Master stop was null");
		}
	}
	
	/**
	 * Rows are counted from data but drawn from the Stop at the same position in similarStops, so
	 * both must change together.
	 */
	public class EfficientAdapter extends BaseAdapter implements Filterable{
        private Context context;
        private Bitmap mIcon1;
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
            this.context = context;
		}

		public int getCount() {
			return data.length;
		}

		public Object getItem(int position) {
			return data[position];
		}

		public long getItemId(int position) {
			// Every row reports id 0; rows are identified only by position.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

            // Guard for a position that has no matching Stop. It reports the state, shows a
            // message through NewAppSuggester when the context is an Activity, and returns an
            // unfilled row that has no ViewHolder tag.
            if (similarStops == null || similarStops.isEmpty() || position >= similarStops.size()) {
                CrashReporter.report(new IllegalStateException("SimilarStops adapter has index out of bounds error."));
                if (context instanceof Activity) {
                    NewAppSuggester.suggestNewApp("Whoops, there was an error trying to show your predictions. Please try again or contact support for help." +
                            "<br><br>However, we highly recommend switching to Transit Now on Google Play.", (Activity)context);
                }
                return mInflater.inflate(R.layout.similar_stops_item_content, null);
            }
			Stop currStop =  similarStops.get(position);

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the
			// convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.similar_stops_item_content, null);
				// Creates a ViewHolder and store references to the children views
				holder = new ViewHolder();
				holder.topLine = (TextView) convertView.findViewById(R.id.txtDirDetailedSimilar);
				holder.bottomLine = (TextView) convertView.findViewById(R.id.txtTimesS);
				holder.btnFav = (Button) convertView.findViewById(R.id.btnFavSimilarS);
				holder.btnViewVehicles = (Button) convertView.findViewById(R.id.btnMapVehicle);


				convertView.setTag(holder);

			} else {
				// Getting a View that already exists with a viewHolder
				holder = (ViewHolder) convertView.getTag();

			}

			// Listeners are bound again on every call because a recycled row may now show a
			// different Stop; each closure captures this position's stop.
			setListeners(convertView, holder, currStop);

			holder.topLine.setText(setDirDetailedText(masterStop, currStop));
			// The times come back as HTML and are rendered with Html.fromHtml; the saved
			// clock-time preference is passed in, so a mode switch shows up on the next redraw.
			holder.bottomLine.setText(Html.fromHtml(currStop.getTimes(false, PreferencesUtil.isClockTime()).toString()));

			checkIfStopIsFav(currStop, holder.btnFav);

			return convertView;
		}



        /**
         * Each of the three handlers selects the stop again by the row's tag and route tag, and
         * shows a toast when none is found. A row click opens the stop in the find screen, or
         * stores it through setSelectedStopToFind when Util.CONTEXT is null, then finishes this
         * activity.
         */
        private void setListeners(final View convertView, final ViewHolder holder, final Stop currStop) {
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		

					if(currStop == null){
						return;
					}
					
					// only include find stop screen, can view prediction from there
					Stop individualStop = Util.dh.selectStopRouteTag(currStop.getTag(), currStop.getRouteTag());
					if (individualStop != null) {
						// Copies the row's direction text from the prediction feed onto the
						// selected stop, so the warning and the find screen use the same direction
						// the row showed.
						individualStop.setDirectionDetailedNet(currStop.getDirectionDetailedNet(false));
						Util.showWarningAboutDirections(currStop, individualStop.getDirectionDetailed(), Util.CONTEXT, prefUtil);
						if (Util.CONTEXT != null){
							Util.ShowStopInFind(individualStop, Util.CONTEXT);
						} else{
							Util.UTIL_INSTANCE.setSelectedStopToFind(individualStop);
						}
						finish();
					} else {
                        Toast.makeText(SimilarStops.this, "Uncommon/temp direction, so this stop cannot be accessed individually.", Toast.LENGTH_SHORT).show();
					}
				}

			});

			holder.btnFav.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Stop individualStop = Util.dh.selectStopRouteTag(currStop.getTag(), currStop.getRouteTag());
					if (individualStop != null) {
						individualStop.setDirectionDetailedNet(currStop.getDirectionDetailedNet(false));
						// addToFav also redraws this button's favourite icon.
						addToFav(individualStop, holder.btnFav);
					} else {
                        Toast.makeText(SimilarStops.this, "Uncommon/temp direction, so this stop cannot be accessed favourited.", Toast.LENGTH_SHORT).show();
					}
				}
			});


			holder.btnViewVehicles.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Stop individualStop = Util.dh.selectStopRouteTag(currStop.getTag(), currStop.getRouteTag());
					if (individualStop != null) {
						// No direction text is copied here; the map receives the selected stop as
						// it is.
						Util.viewVehicleMapActivity(SimilarStops.this, individualStop);
					} else {
                        Toast.makeText(SimilarStops.this, "Uncommon/temp direction, so this stop cannot be accessed favourited.", Toast.LENGTH_SHORT).show();
					}
				}
			});

		}		

        /**
         * A row is drawn large, bold and white only outside stop-ID mode and when both its stop
         * tag and its route tag equal the master stop's. For example, with master tag "100" and
         * route "5", a row with tag "100" and route "5" is highlighted, while tag "100" with route
         * "6" is gray.
         */
        private CharSequence setDirDetailedText(Stop masterStop, Stop currStop) {
            String direction = currStop.getDirectionDetailedActual();
            String formatted = inStopIDMode || !masterStop.getTag().equals(currStop.getTag()) || !masterStop.getRouteTag().equals(currStop.getRouteTag()) ?
                    ("<font color='gray'><small>" + direction + "</small></font>") :
                    ("<font color='white'><big><b>" + direction + "</b></big></font>");
            return Html.fromHtml(formatted);
        }

		class ViewHolder {
			TextView topLine;
			TextView bottomLine;
			Button btnFav;
			Button btnViewVehicles;
		}

		/**
		 * Returns null, so no filter is applied to the rows.
		 */
		public Filter getFilter() {
			return null;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
        // Preferences are loaded again on each resume, before the refresh reads isClockTime.
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);
		// Polling is cancelled in onPause and onStop, so it is restarted here each time the screen
		// comes back to the front.
		forceRefresh();
	}
	
	public void closeSimilarStops(View v) {
		finish();
	}
	
	public void manualRefresh(View v) {		
		forceRefresh();
	}

	public void switchPredMode(View v) {
        // For example, label "View Less" (clock on) gives clock = false, and label "View More"
        // gives clock = true. The label changes only in onPostExecute, so before the first task
        // ends the label from the layout decides.
        boolean clock = !btnPredSwitcher.getText().toString().equals(COUNTDOWN_MODE);
        prefUtil.editClockTime(clock);
		forceRefresh();
	}

    /**
     * Sets the yellow drawable for a favourited stop and the white one otherwise; a null stop
     * leaves the button unchanged.
     */
    private void checkIfStopIsFav(Stop currStop, Button theButton) {
        
        if (currStop != null) {
            if (Util.dh.isFavourited(currStop)) {
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.addstopyellow));
            } else {
                theButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.addstopwhite));
            }
        }
        
    }

    public void addToFav(Stop currStop, Button theButton) {
        if (currStop != null) {
            boolean faved = Util.dh.isFavourited(currStop);
            Util.addFavouriteWithPrompt(faved, this, currStop, theButton);

            // The icon is read again from the favourites state right after the call returns.
            checkIfStopIsFav(currStop, theButton);
        }
    }
	
	/**
	 * Each run starts one task and reposts itself, so polling goes on until stopRepeatingTask
	 * removes it. The next round does not wait for the previous task. If starting the task throws,
	 * the repost is skipped and polling stops.
	 */
	Runnable m_statusChecker = new Runnable() {
		@Override
		public void run() {
			try {
				Util.executeAsyncTask(new GetPredictionsAll(), new Void[0]);
				m_handler.postDelayed(m_statusChecker, refreshTime * 1000); // runs again in x seconds
			} catch (Exception e2) {
			}
		}
	};

	/**
	 * Without a master stop nothing is scheduled, so no fetch runs.
	 */
	void startRepeatingTask() {
		if(masterStop != null){
			m_statusChecker.run();
		}
	}
	
	private class GetPredictionsAll extends AsyncTask<Void, Void, Void> {
		// Each task keeps its own result and retry count, so a fetch still running when the next
		// one starts can't overwrite them.
		Vector<PredictionsP> listOfPredictions = null;
		private int attempts;
		String offLineWarning = null;
		String [] tempData;
		ArrayList<Stop> tempStops = new ArrayList<Stop>();

		@Override
		protected void onPreExecute() {
			showPB();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The vector is reset so the retry loop below always enters.
			listOfPredictions = null;
			boolean onlineAsync = Util.isOnlineAsync(SimilarStops.this);
			if (onlineAsync){
				attempts = 0;
				// Up to MAX_RETRIES rounds: each round asks by stop ID, and if that gives nothing,
				// asks again by route tag and stop tag in the same round. The loop stops at the
				// first non-empty result. If both stay empty, that makes three rounds and six
				// requests.
				while ((listOfPredictions == null || listOfPredictions.size() < 1)
						&& (attempts < MAX_RETRIES)) {
					listOfPredictions = Util.getAllPredictions(masterStop.getStopId());
					Log.i("SimilarStops", attempts + "/"
							+ MAX_RETRIES);
					attempts++;
					if(listOfPredictions == null || listOfPredictions.isEmpty()){
						// try based on straight tag unless FIRST index is populate
						listOfPredictions = Util.getAllPredictionsWithoutStopId(masterStop.getRouteTag(), masterStop.getTag());
					}
				}
			} else{
				// When offline, the cache is loaded here; the check below loads it again with the
				// same result.
				getCachedData();
			}

			// Online status is checked again. The cache is used when the device is offline now or
			// the first entry is missing; otherwise the fresh result replaces the shared cache,
			// keyed by stop ID with a timestamp, and is passed to crowdService.
			if (!Util.isOnlineAsync(SimilarStops.this) || !containsData(listOfPredictions)) {
				getCachedData();
			} else {
				sharedResources.savedPredictionsSimilarStops =  listOfPredictions;
				sharedResources.cachedStopID = masterStop.getStopId();
                sharedResources.cachedTime = Util.getCurrentTimeStamp();

                crowdService.updatePredictions(listOfPredictions, masterStop.getRouteTag(), masterStop.getTag());
			}

            // Runs on the background thread. tempData is filled in the same order as tempStops, so
            // index i of data matches index i of similarStops.
            unloadPredictionData();

            tempData = new String[tempStops.size()];
            for (int i = 0; i < tempData.length; i++) {
                tempData[i] = tempStops.get(i).getDirectionDetailedActual();
            }
            return null;

        }

        /**
         * Each direction of each PredictionsP becomes one Stop. Its ID, name and direction come
         * from the master stop, its stop tag and route tag from the prediction, and its shortened
         * and full titles from the direction. For example, two routes with two directions each
         * give four rows. Entries with null directions are skipped.
         */
        private void unloadPredictionData() {
            if (listOfPredictions != null) {
                for (PredictionsP prediction : listOfPredictions) {
                    Vector<DirectionP> direction = prediction.getDirections();

                    if (direction == null) {
                        continue;
                    }
                    for (DirectionP dirP : direction) {
                        Stop currStop = new Stop();
                        currStop.setStopId(masterStop.getStopId());
                        currStop.setName(masterStop.getName());
                        currStop.setTag(prediction.getStopTag());
                        currStop.setDirection(masterStop.getDirection());
                        currStop.setRouteTag(prediction.getRouteTag());
                        currStop.setDirectionDetailed(Direction.shortenDir(dirP.getTitle()));

                        currStop.setDirectionDetailedNet(dirP.getTitle());

                        currStop.setPredictions(dirP.getPredictions());
                        // A direction with an empty or null prediction list leaves the dir tag
                        // unset instead of failing the conversion.
                        try {
                            PredictionP pred = dirP.getPredictions().get(0);
                            currStop.setDirTagNet(pred.getDirTag());
                        } catch (Exception e) {
                        }


                        tempStops.add(currStop);

                    }
                }
            }
        }

        /**
         * True only for a non-null, non-empty vector whose first element is non-null; later
         * elements are not checked.
         */
        private boolean containsData(Vector<PredictionsP> listOfPredictions) {
			if (listOfPredictions == null) {
				return false;
			}
			if (listOfPredictions.size() == 0) {
				return false;
			}

			try {
				PredictionsP prediction = listOfPredictions.get(0);
				if (prediction == null) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		/**
		 * Uses the cache only when saved predictions exist and were saved for this master stop's
		 * ID. Every branch sets offLineWarning, so a toast appears whenever this path runs, even
		 * when the cache is used.
		 */
		private void getCachedData() {
			if (sharedResources.savedPredictionsSimilarStops != null) {
				if (sharedResources.cachedStopID != null) {
					if (sharedResources.cachedStopID.equals(masterStop.getStopId())) {
						listOfPredictions = sharedResources.savedPredictionsSimilarStops;
						offLineWarning = "Using cached predictions.";
					} else {
						offLineWarning = "You didn't cache this stop "+masterStop.getStopId()+", you cached stop with ID " + sharedResources.cachedStopID;
					}
				} else {
					offLineWarning = "You didn't cache this stop "+masterStop.getStopId();
				}
			} else {
				offLineWarning = "Could not find a cached prediction.";
			}
		}
		
		// once the data is loaded
		@Override
		protected void onPostExecute(Void unused) {
			// textview refresh
			if (offLineWarning != null){
				Toast.makeText(SimilarStops.this, offLineWarning,
						Toast.LENGTH_SHORT).show();
			}

			if (listOfPredictions == null || listOfPredictions.size() < 1) {
				Toast.makeText(
								SimilarStops.this,
								"Unable to retrieve arrival times. Ensure your internet connection is up and try again later.",
								Toast.LENGTH_LONG).show();
				
				// Polling stops when there are no predictions; a manual refresh or the next
				// onResume starts it again.
				stopRepeatingTask();				
			}
			
			// Both are assigned together on the UI thread, so getCount and getView see lists of
			// the same length.
			similarStops = tempStops;
			data = tempData;

			// cachedTime is set on each successful fetch; the current time is used when none was
			// ever saved.
			String lastUpdateTime = (sharedResources.cachedTime != null) ? sharedResources.cachedTime:Util.getCurrentTimeStamp();

			// tempData can also be empty when predictions exist but none has directions.
			if (listOfPredictions == null || listOfPredictions.size() < 1 ||tempData.length == 0) {
				descTxt.setText(Html.fromHtml("<b>Unable to find predictions for stop ID " + masterStop.getStopId() + "</b>"
						+ "<br><br>"
						+"Nextbus service (3rd party provider of real-time bus predictions) may temporarily be unavailable or this stop is not currently in service."
								+ "<br><br>"
								+ "<small>Please try later.</small>"));				
			} else {
				descTxt.setText(Html.fromHtml("<b>Last Updated</b>: " + lastUpdateTime + " for stop <b>" + masterStop.getStopId() + "</b>"));
			}

			btnPredSwitcher.setText(getSwitcherText());

			hidePB();
			
			// Setting the same adapter again makes the list rebuild its rows from the new data.
			setListAdapter(adap);
		}

        private CharSequence getSwitcherText() {
            boolean clockTime = PreferencesUtil.isClockTime();
            return clockTime ? COUNTDOWN_MODE : CLOCK_MODE;
        }


    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		stopRepeatingTask();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopRepeatingTask();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopRepeatingTask();
	}

	
	/**
	 * Removes only pending posts; a task that is already running still finishes and updates the
	 * screen.
	 */
	void stopRepeatingTask() {
        m_handler.removeCallbacks(m_statusChecker);
	}
	
	/**
	 * Stopping first keeps only one chain of posts, and starting runs a round at once rather than
	 * after the delay.
	 */
	private void forceRefresh(){
		stopRepeatingTask();
		startRepeatingTask();
	}

}
