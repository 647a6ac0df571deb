/*
 * A ConstraintLayout with no behaviour of its own; its constructors only pass the context,
 * attributes and style through, which lets it be inflated from XML.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CommentCell extends ConstraintLayout {

    public CommentCell(Context context) {
        super(context);
    }

    public CommentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
