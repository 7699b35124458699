package net.draveza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Currency;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.api.FFXApiRequests;
import net.draveza.api.FFXApiResultHelper;
import net.draveza.api.FFXAsyncRequest;
import net.draveza.objects.ApiError;
import net.draveza.objects.ObjectFactory;
import net.draveza.objects.Product;
import net.draveza.objects.ProductFilter;
import net.draveza.views.UrlImageView;

import org.json.JSONObject;

/**
 * Adapter class for product items. 
 *
 */
public class ProductGridViewAdapter extends FFXBaseAdapter {
	// ======================================================
	// GLOBAL VALUES
	// ======================================================
	/**
     * The {@link ProductFilter} which should be used to filter the {@link Product}s
	 */
    private ProductFilter mProductFilter;
    /**
     * Current activity context
     */
	private Context mContext;
	/**
	 * LayoutInflater for this adapter
	 */
	private LayoutInflater mLayoutInflater;
	/**
	 * The image quality which should be used
	 */
	private String mProductImageQuality = "imagePreviewURL";
	/**
	 * Contains all loaded products
	 */
	private final ArrayList<Product> mProducts = new ArrayList<Product>();
	
	// ======================================================
  	// RUNNABLES
  	// ======================================================
	private final FFXAsyncRequest mLoadProductItemsTask = new FFXAsyncRequest(new FFXAsyncRequest.RequestListener() {

		@Override
		public void onResult(JSONObject inputObject) {
			// Each result page is appended and the adapter is notified.
			addProducts(ObjectFactory.getProducts(FFXApiResultHelper.getResultSet(inputObject)),true);
		}

		@Override
		public JSONObject doInBackground() {
			return FFXApiRequests.getProducts(mProductFilter, 30, getCount(), false);
		}

		@Override
		public void onError(ApiError error) {

		}

		@Override
		public void before() {
			setLoadingInProgress(true);
		}

		@Override
		public void after() {
			// Clears the loading flag so isReadyToLoadMoreItems can allow another load.
			setLoadingInProgress(false);
		}
	});
	
	// =====================================================
  	// CONVERT FUNCTIONS
  	// =====================================================
	
	/**
	 * This class is a view holder to help performance.
	 *
	 */
	private static class ViewHolder{
		private UrlImageView mProductImage;
		private TextView mProductBrand;
		private TextView mProductPrice;
		
	}
    
    // =======================================================
    // CONSTRUCTORS
    // =======================================================
    
    /**
     * Constructor which setups the adapter
     * @param context The current {@link Context}. If context is null the adapter will
     * 		  use the global context from {@link FFXStreetStyleApp}
     * @param filter The {@link ProductFilter} which should be used. This parameter may null
     * @param productItems The {@link ArrayList} of {@link Product} which should already be added to the list
     */
    public ProductGridViewAdapter(Context context,ProductFilter filter,final ArrayList<Product> productItems) {
        if(context != null){
        	mContext = context;
        }else{
        	mContext = FFXStreetStyleApp.getInstance().getApplicationContext();
        }
        
        // Without a filter, a default one is used with an empty brand and no colors.
        if(filter != null){
        	mProductFilter = filter;
        }
        else{
        	mProductFilter = new ProductFilter();
        	mProductFilter.setBrand("");
        	mProductFilter.setColors(null);
        }
        
        if(productItems != null){
        	this.mProducts.addAll(productItems);
        }
        
        // mContext is non-null here, because a null context was replaced by the application
        // context above.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ===========================================
    // METHOD
    // ===========================================
    private boolean isPositionValid(int currentPosition){
    	return (currentPosition >= 0 && currentPosition < mProducts.size()) ? true:false;
	}
    
	@Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Product getItem(int position) {
        return (isPositionValid(position)) ? mProducts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // 0 is returned when the product or its id is missing.
        long result = 0;
        Product product = getItem(position);
        if( product != null && product.getId() != null){
            result = product.getId();
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final ViewHolder viewHolder;
    	
        if(convertView == null){
        	viewHolder = new ViewHolder();
        	
        	if (mLayoutInflater != null){
        		convertView = mLayoutInflater.inflate(R.layout.adapter_product_item, parent, false);
        		
        		viewHolder.mProductImage = (UrlImageView) convertView.findViewById(R.id.product_image_webiv);
        		viewHolder.mProductBrand = (TextView) convertView.findViewById(R.id.product_detail_brand);
        		viewHolder.mProductPrice = (TextView) convertView.findViewById(R.id.product_detail_price);

        		if(viewHolder.mProductImage != null && viewHolder.mProductImage.getImageView() != null){
                    // Every product cell uses a fixed ratio: a width of 200 gives a height of 260.
                    viewHolder.mProductImage.getImageView().setHeightRatio(1.3);

                    // FIT_CENTER shows the whole product image, unlike the CENTER_CROP used for
                    // outfits.
                    viewHolder.mProductImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        		}
        		
        		convertView.setTag(viewHolder);
        	}else{
        		return convertView;
        	}
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        final Product product = getItem(position);
        
        if(product != null && viewHolder != null){
        	if(viewHolder.mProductBrand != null){
                String brand = product.getBrand();
        		// Empty text is set rather than skipped, so a recycled row never keeps the
        		// previous brand.
        		viewHolder.mProductBrand.setText((brand != null) ? brand : "");
        	}
        	if(viewHolder.mProductPrice != null){
        		// Unknown or null codes yield null here, and the raw currency code is shown
        		// instead.
        		String currencyCodeSign = getCurrencySymbol(product.getCurrencyCode());
        		String price = product.getPrice();
        		
        		if(currencyCodeSign == null){
        			currencyCodeSign = product.getCurrencyCode();
        		}
        		
        		// The price is left empty when it is missing, has no currency, or is "0.00".
        		if (currencyCodeSign != null && price != null && !price.trim().equals("0.00")) {
        			viewHolder.mProductPrice.setText(currencyCodeSign +" "+ price);
				} else {
					viewHolder.mProductPrice.setText("");
				}
        	}
        	
        	if(viewHolder.mProductImage != null){
                viewHolder.mProductImage.loadImage(product.getImageUrl(mProductImageQuality));
            }
        	
        	// Reaching a position near the end starts the next product request.
        	if(isReadyToLoadMoreItems(position)){
        		mLoadProductItemsTask.start();
        	}
        }
        
        return convertView;
    }
    
    private String getCurrencySymbol(String currencyCode){
    	String currencySymbol = null;
    	
		if (currencyCode != null) {
			try {
				// Currency.getInstance throws IllegalArgumentException for a code that is not ISO
				// 4217. That exception is caught and null is returned.
				Currency currency = Currency.getInstance(currencyCode);
				// The symbol depends on the default locale; for example, USD may show as "$" or
				// "US$".
				currencySymbol = currency.getSymbol();
			} catch (Exception e) {
			}
		}
		
		return currencySymbol;
    }
    
    /**
     * Adds a {@link ArrayList} of {@link Product}s to the internal list
     * @param products The {@link ArrayList} of {@link Product} which should added
     * @param notifyDataSetChangedAfterwards Whether {@link #notifyDataSetChanged()} is called afterwards
     */
    public void addProducts(ArrayList<Product> products,boolean notifyDataSetChangedAfterwards){
    	// A null list is ignored, and no notification is sent.
    	if(products != null){
    		this.mProducts.addAll(products);

            if (notifyDataSetChangedAfterwards){
                notifyDataSetChanged();
            }
    	}
    }
    
    /**
     * Sets the image quality which should be used to display the image from the api.
     * @param imageQualityURL The image quality URL. Default value is imagePreviewURL.
     */
    public void setImageQuality(String imageQualityURL){
    	this.mProductImageQuality = imageQualityURL;
    }
}
