/*
 * Binds one Item to a square grid cell with an image, a title and a root background, and forwards
 * click and long-click on the root to that Item together with its ItemViewHolder. Setters and
 * observed Item changes only set bits in mDirtyFlags and request a rebind. executeBindings later
 * takes a snapshot of those bits, clears them, reads from the Item only the values whose bits are
 * set, and then writes them to the views. The Item and the default-layout binding are registered
 * as observed fields 0 and 1, so their change events come back through onFieldChange.
 */
package org.velreria.app08.databinding;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.velreria.app08.AutoColor;
import org.velreria.app08.Item;
import org.velreria.app08.ItemViewHolder;
import org.velreria.app08.R;

public class GridSquareTitleAuto01Binding extends android.databinding.ViewDataBinding  implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the textArea id to slot 3 of the bindings array. This view has no bound expression, so
     * it is found by id rather than by a binding tag.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.textArea, 3);
    }
    // views
    public final android.widget.ImageView itemImage;
    public final android.support.constraint.ConstraintLayout itemRoot;
    public final android.widget.TextView itemTitle;
    public final android.view.View textArea;
    // variables
    private GridSquareTitleAuto01Binding mDefaultLayoutBinding;
    private ItemViewHolder mHolder;
    private Item mItem;
    private int mPosition;
    // listeners
    private final View.OnLongClickListener mCallback2;
    private final View.OnClickListener mCallback1;

    public GridSquareTitleAuto01Binding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The count of 2 reserves the two observed-field slots that updateRegistration uses: 0 for
        // the Item and 1 for the default-layout binding.
        super(bindingComponent, root, 2);
        // Slots 0 to 2 are found through binding tags and slot 3 through sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.itemImage = (android.widget.ImageView) bindings[1];
        // Clears the binding tag so that the view's tag is free after the lookup. textArea is not
        // tagged, so it has no matching call.
        this.itemImage.setTag(null);
        this.itemRoot = (android.support.constraint.ConstraintLayout) bindings[0];
        this.itemRoot.setTag(null);
        this.itemTitle = (android.widget.TextView) bindings[2];
        this.itemTitle.setTag(null);
        this.textArea = (android.view.View) bindings[3];
        setRootTag(root);
        // listeners
        mCallback2 = new android.databinding.generated.callback.OnLongClickListener(this);
        mCallback1 = new android.databinding.generated.callback.OnClickListener(this);
        // Sets only the 0x200 bit, which every update mask below includes, so the first
        // executeBindings refreshes every view and attaches the listeners.
        invalidateAll();
    }

    public static GridSquareTitleAuto01Binding bind(View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GridSquareTitleAuto01Binding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // The tag names the layout this binding was built for. A view from any other layout throws
        // instead of being cast to the wrong view slots.
        if (!"layout/grid_square_title_auto_01_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GridSquareTitleAuto01Binding(bindingComponent, view);
    }

    public static GridSquareTitleAuto01Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GridSquareTitleAuto01Binding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.grid_square_title_auto_01, null, false), bindingComponent);
    }

    public static GridSquareTitleAuto01Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GridSquareTitleAuto01Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            android.databinding.DataBindingComponent bindingComponent) {
        return (GridSquareTitleAuto01Binding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.grid_square_title_auto_01,
                root, attachToRoot, bindingComponent);
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces rather than ORs the flags. Any pending bits are dropped, but 0x200 is
                // part of every mask, so nothing is skipped.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Returns false for an unknown id so that the caller can tell the variable does not belong
        // to this layout. A null value for id 42 fails when it is unboxed to int.
        if (30 == variableId) {
            setItem((Item) variable);
        }
        else if (21 == variableId) {
            setDefaultLayoutBinding((GridSquareTitleAuto01Binding) variable);
        }
        else if (42 == variableId) {
            setPosition((Integer) variable);
        }
        else if (26 == variableId) {
            setHolder((ItemViewHolder) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(Item Item) {
        // Moves the observer to the new Item, so later property changes on it arrive through
        // onFieldChange slot 0.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(30);
        super.requestRebind();
    }
    public Item getItem() {
        return mItem;
    }
    public void setDefaultLayoutBinding(GridSquareTitleAuto01Binding DefaultLayoutBinding) {
        updateRegistration(1, DefaultLayoutBinding);
        this.mDefaultLayoutBinding = DefaultLayoutBinding;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    public GridSquareTitleAuto01Binding getDefaultLayoutBinding() {
        return mDefaultLayoutBinding;
    }
    public void setPosition(int Position) {
        // Only stores the value. It sets no dirty bit and requests no rebind, and no binding step
        // reads it.
        this.mPosition = Position;
    }
    public int getPosition() {
        return mPosition;
    }
    public void setHolder(ItemViewHolder Holder) {
        // Bit 0x8 is in none of the update masks, so a new holder changes no view. It is read when
        // a click happens.
        this.mHolder = Holder;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }
    public ItemViewHolder getHolder() {
        return mHolder;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((Item) object, fieldId);
            case 1 :
                return onChangeDefaultLayoutBinding((GridSquareTitleAuto01Binding) object, fieldId);
        }
        return false;
    }
    /**
     * Field 0 means the whole Item changed and marks 0x1, which every Item-dependent mask
     * includes. Fields 17, 44, 18, 3 and 50 each mark their own bit, so only the views that depend
     * on them are refreshed. For example, field 50 sets 0x100, which only mask 0x301 (the title)
     * includes.
     */
    private boolean onChangeItem(Item Item, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 44) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 50) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // Returning false for any other field id leaves the flags unchanged and triggers no
        // rebind.
        return false;
    }
    private boolean onChangeDefaultLayoutBinding(GridSquareTitleAuto01Binding DefaultLayoutBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears under the lock, so a change flagged while the views are being
            // updated stays set for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Item item = mItem;
        GridSquareTitleAuto01Binding defaultLayoutBinding = mDefaultLayoutBinding;
        AutoColor itemAuto1 = null;
        CharSequence itemTitleText = null;
        AutoColor itemBackgroundColor = null;
        ColorStateList itemAlmostPrimaryTextColor = null;
        Drawable itemBackground = null;
        Item.ImageInfo.Builder imageInfoBuilder = null;

        // 0x3f3 is the union of every mask used below. If only 0x8 (holder) is set, nothing is
        // read.
        if ((dirtyFlags & 0x3f3L) != 0) {

            // 0x281 is whole item (0x1), field 3 (0x80) or invalidateAll (0x200).
            if ((dirtyFlags & 0x281L) != 0) {

                    if (item != null) {
                        // read item.auto1
                        itemAuto1 = item.getAuto1();
                    }
            }

            // 0x261 is whole item, fields 44 (0x20) and 18 (0x40), or invalidateAll.
            if ((dirtyFlags & 0x261L) != 0) {
                    int itemBackgroundIndex = 0;
                    int itemPrimaryColor = 0;
                    Item.ImageInfo.Builder itemSquareImage = null;
                    ColorStateList itemPlaceholderColor = null;

                    if (item != null) {
                        itemBackgroundIndex = item.getBackgroundIndex();
                        itemPrimaryColor = item.getPrimaryColor();
                        // read item.squareImage(backgroundIndex)
                        itemSquareImage = item.squareImage(itemBackgroundIndex);
                        // read item.placeholderColor(primaryColor, context)
                        itemPlaceholderColor = item.placeholderColor(itemPrimaryColor, getRoot().getContext());
                    }

                    // Each step of the builder chain runs only while the builder is non-null. With
                    // a null item, imageInfoBuilder stays null and loadImageSrc is passed null.
                    if (itemSquareImage != null) {
                        itemSquareImage = itemSquareImage.backgroundIndex(1);
                    }
                    if (itemSquareImage != null) {
                        itemSquareImage = itemSquareImage.fallbackBackgroundColor(itemPrimaryColor);
                    }
                    if (itemSquareImage != null) {
                        imageInfoBuilder = itemSquareImage.fallbackTint(itemPlaceholderColor);
                    }
            }
            // 0x301 is whole item, field 50 (0x100) or invalidateAll.
            if ((dirtyFlags & 0x301L) != 0) {

                    if (item != null) {
                        // read item.title
                        itemTitleText = item.getTitle();
                    }
            }
            // 0x213 is whole item, field 17 (0x10), the default-layout binding (0x2) or
            // invalidateAll. The background color is shared by the text color and the root
            // background.
            if ((dirtyFlags & 0x213L) != 0) {

                    if (item != null) {
                        // read item.backgroundColor
                        itemBackgroundColor = item.getBackgroundColor();
                    }

                    // The text color leaves out 0x2, so a change only to the default-layout
                    // binding recomputes the background but not the text color.
                    if ((dirtyFlags & 0x211L) != 0) {

                        if (item != null) {
                            // read item.almostPrimaryTextColor(backgroundColor, textView)
                            itemAlmostPrimaryTextColor = item.almostPrimaryTextColor(itemBackgroundColor, this.itemTitle);
                        }
                    }
            }
        }
        // Runs after the block above so that itemBackgroundColor has already been read. A null
        // item leaves itemBackground null, which clears the root background.
        if ((dirtyFlags & 0x213L) != 0 && item != null) {
            itemBackground = item.background(itemBackgroundColor, this.itemRoot, defaultLayoutBinding);
        }
        // batch finished
        if ((dirtyFlags & 0x261L) != 0) {
            Item.loadImageSrc(this.itemImage, imageInfoBuilder);
        }
        if ((dirtyFlags & 0x281L) != 0) {
            org.velreria.app08.BindingAdapters.setBackgroundColor(this.itemImage, itemAuto1);
        }
        // Listeners are attached only on a full invalidation. They read mItem and mHolder when
        // clicked, so later setters do not need to attach them again.
        if ((dirtyFlags & 0x200L) != 0) {
            this.itemRoot.setOnClickListener(mCallback1);
            this.itemRoot.setOnLongClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x213L) != 0) {
            // View.setBackground exists only from API 16. Older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                this.itemRoot.setBackground(itemBackground);
            } else {
                this.itemRoot.setBackgroundDrawable(itemBackground);
            }
        }
        if ((dirtyFlags & 0x301L) != 0) {
            CharSequence oldText = this.itemTitle.getText();
            // only touch the view when the text actually differs
            if (itemTitleText != oldText && (itemTitleText != null || oldText.length() != 0)) {
                // Spanned text is compared with equals, so span changes also count as a change.
                if (itemTitleText instanceof Spanned) {
                    if (!itemTitleText.equals(oldText)) {
                        this.itemTitle.setText(itemTitleText);
                    }
                } else {
                    boolean textChanged;
                    // Plain text is compared character by character. For example, "abc" against
                    // "abd" has equal lengths, differs at index 2, and so is set. "abc" against
                    // "abc" as a different String object is left alone.
                    if ((itemTitleText == null) != (oldText == null)) {
                        textChanged = true;
                    } else if (itemTitleText == null) {
                        textChanged = false;
                    } else if (itemTitleText.length() != oldText.length()) {
                        textChanged = true;
                    } else {
                        textChanged = false;
                        for (int index = 0; index < itemTitleText.length(); index++) {
                            if (itemTitleText.charAt(index) != oldText.charAt(index)) {
                                textChanged = true;
                                break;
                            }
                        }
                    }
                    if (textChanged) {
                        this.itemTitle.setText(itemTitleText);
                    }
                }
            }
        }
        if ((dirtyFlags & 0x211L) != 0) {
            // Runs even when the color is null, letting the adapter decide how a null color is
            // handled.
            org.velreria.app08.BindingAdapters.setTextColor(this.itemTitle, itemAlmostPrimaryTextColor);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        org.velreria.app08.Item item = mItem;
        // holder
        org.velreria.app08.ItemViewHolder holder = mHolder;
        // item != null
        boolean itemJavaLangObjectNull = false;



        // Fields are copied to locals first, so one read of mItem both guards against null and
        // makes the call. With no Item the click does nothing, and sourceId is not consulted.
        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {




            item.onClick(callbackArg_0, holder);
        }
    }
    @Override
    public final boolean _internalCallbackOnLongClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // item
        org.velreria.app08.Item item = mItem;
        // holder
        org.velreria.app08.ItemViewHolder holder = mHolder;
        // item != null
        boolean itemJavaLangObjectNull = false;
        // item.onLongClick(view, holder)
        boolean itemOnLongClickAndroidViewViewOholderViewHolder = false;



        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {




            itemOnLongClickAndroidViewViewOholderViewHolder = item.onLongClick(callbackArg_0, holder);
        }
        // Stays false when there is no Item, so the long-click is not consumed.
        return itemOnLongClickAndroidViewViewOholderViewHolder;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
