/*
 * Shows menus as a collapsible list. Each non-empty menu is a header row; an open menu is followed
 * by its menu items, and each item by its order items from the order map. The adapter's getCount
 * and getItem walk this same flattened layout on every call, reading the open sets and the current
 * menus and order map directly. Tapping a row toggles its open state. highlight opens the menus
 * that hold an order item, then scrolls to that row and shakes it. The listener and the ordering
 * flag are handed down to each item and order cell as it is drawn.
 */
package nz.co.dorravel.dorravel.controllers.ordering.menu_tables;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.Menu;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class MenusTableFragment extends Fragment {

    public interface MenusTableFragmentListener extends MenuItemCell.MenuItemCellListener, MenuOrderItemCell.OrderItemCellListener
    {}

    /**
     * Assigned to every item and order-item cell in getView, so it must be set before those rows
     * are drawn for their callbacks to reach anyone.
     */
    public MenusTableFragmentListener listener;
    /**
     * Combined with the current session's owner flag, this decides whether menu item cells are
     * shown as orderable.
     */
    public boolean canOrder = false;

    private List<Menu> menus = new ArrayList<>();
    /**
     * Keyed by menu item; a missing key is treated as an empty list, so that item gets no order
     * rows.
     */
    private Map<MenuItem, List<OrderItem>> orderItems = new HashMap<>();
    /**
     * These open sets survive setMenus and setOrderItems, so an open menu stays open across data
     * refreshes.
     */
    private final Set<Menu> openMenus = new HashSet<>();
    private final Set<MenuItem> openItems = new HashSet<>();

    private ListView menuList;
    private final BaseAdapter adapter = new MenusTableAdapter();

    public void setMenus(List<Menu> menus) {
        this.menus = menus;
        adapter.notifyDataSetChanged();
    }

    public void setOrderItems(Map<MenuItem, List<OrderItem>> orderItems) {
        this.orderItems = orderItems;

        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is cast straight to ListView, so that layout must have a ListView as
        // its root.
        menuList = (ListView) inflater.inflate(R.layout.ordering_menus_table_fragment, container, false);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener((adapterView, view, position, l) -> rowSelected(position));

        return menuList;
    }

    /**
     * getCount reads openMenus live, so the scan below already sees the newly opened order rows.
     */
    public void highlight(OrderItem orderItem) {
        for (Menu menu : menus) {
            if (menu.menuItems.contains(orderItem.menuItem)) {
                openMenus.add(menu);
            }
        }

        adapter.notifyDataSetChanged();

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            if (orderItem.equals(adapter.getItem(i))) {

                // The shake is delayed by the same 300 ms as the scroll so the row is on screen
                // when it starts.
                menuList.smoothScrollToPositionFromTop(i, 0, 300);

                int position = i;
                new Handler(getActivity().getMainLooper()).postDelayed(() -> {

                    // getChildAt indexes only visible children, so the adapter position is made
                    // relative to the first visible row; a row still off screen gives null and
                    // gets no shake.
                    int row = position - menuList.getFirstVisiblePosition();
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);

                    View child = menuList.getChildAt(row);
                    if (child != null) {
                        child.startAnimation(animation);
                    }
                }, 300);
            }
        }
    }

    /**
     * Only menu and menu-item rows toggle; tapping an order-item row just refreshes the list.
     */
    private void rowSelected(int row) {
        Object item = adapter.getItem(row);

        if (item instanceof Menu) {
            Menu menu = (Menu) item;
            if (openMenus.contains(menu)) {
                openMenus.remove(menu);
            } else {
                openMenus.add(menu);
            }
        } else if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) item;
            if (openItems.contains(menuItem)) {
                openItems.remove(menuItem);
            } else {
                openItems.add(menuItem);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private class MenusTableAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An open menu with 2 items, one of them with 3 orders, counts 1 header plus 2 items
            // plus 3 orders, giving 6 rows; a closed menu counts 1, and an empty menu counts 0.
            int count = 0;
            for (Menu menu : menus) {
                if (menu.menuItems.size() > 0) {
                    if (openMenus.contains(menu)) {
                        count += menu.menuItems.size() + 1;
                        for (MenuItem menuItem : menu.menuItems) {
                            List<OrderItem> items = orderItems.get(menuItem);
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            count += items.size();
                        }
                    } else {
                        count += 1;
                    }
                }
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Available menus come first and otherwise keep their order in menus, found through
            // indexOf; getCount walks the same set of menus, so the totals still match.
            List<Menu> menusCopy = new ArrayList<>(menus);
            Collections.sort(menusCopy, (l, r) -> {
                if (l.isAvailable() && !r.isAvailable()) return -1;
                if (!l.isAvailable() && r.isAvailable()) return 1;
                return menus.indexOf(l) - menus.indexOf(r);
            });

            for (Menu menu : menusCopy) {
                if (menu.menuItems.size() == 0) {
                    continue;
                }

                // The menu header takes one position before its items are walked.
                if (position == 0) {
                    return menu;
                } else {
                    position -= 1;
                }

                if (openMenus.contains(menu)) {
                    for (MenuItem menuItem : menu.menuItems) {
                        // In an open menu [A with 2 orders, B], position 0 is the header, 1 is A,
                        // 2 and 3 are A's orders, and 4 is B.
                        if (position == 0) {
                            return menuItem;
                        } else {
                            position -= 1;
                            List<OrderItem> items = orderItems.get(menuItem);
                            if (items == null) {
                                items = new ArrayList<>();
                            }

                            for (OrderItem item : items) {
                                if (position == 0) {
                                    return item;
                                } else {
                                    position -= 1;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only for a position at or past getCount.
            throw new RuntimeException();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Object item = getItem(position);

            if (item instanceof Menu) {
                // A recycled view is reused only if it is already the matching cell type;
                // otherwise a fresh cell is inflated.
                if (!(view instanceof MenuCell)) {
                    view = getLayoutInflater().inflate(R.layout.ordering_menus_menu_cell, viewGroup, false);
                }

                ((MenuCell) view).update((Menu) item, openMenus.contains(item));
            } else if (item instanceof MenuItem) {
                MenuItem menuItem = (MenuItem) item;

                // The last menu containing the item wins
                Menu menu = new Menu();
                // If no menu holds the item, the blank Menu made just above is passed instead.
                for (Menu m : menus) {
                    if (m.menuItems.contains(item)) {
                        menu = m;
                    }
                }

                List<OrderItem> items = orderItems.get(item);
                if (items == null) {
                    items = new ArrayList<>();
                }
                int count = items.size();
                // An item that has orders is always drawn open, whatever its state in openItems.
                boolean isOpen = openItems.contains(item) || count > 0;

                if (!(view instanceof MenuItemCell)) {
                    view = getLayoutInflater().inflate(R.layout.ordering_menus_menu_item_cell, viewGroup, false);
                }

                MenuItemCell cell = (MenuItemCell) view;
                cell.update(menuItem, menu, items, isOpen, canOrder || UserSession.getCurrent().isOwner);

                cell.listener = listener;
            } else if (item instanceof OrderItem) {
                if (!(view instanceof MenuOrderItemCell)) {
                    view = getLayoutInflater().inflate(R.layout.ordering_menus_order_item_cell, viewGroup, false);
                }

                MenuOrderItemCell cell = (MenuOrderItemCell) view;

                OrderItem orderItem = (OrderItem) item;

                // The row came from this same map, so the list exists here; the index gives the
                // order's place among its item's orders.
                List<OrderItem> items = orderItems.get(orderItem.menuItem);
                int index = items.indexOf(item);

                cell.update(orderItem, index, getLayoutInflater());
                cell.listener = listener;
            } else {
                // getItem yields only the three row types handled above.
                throw new RuntimeException();
            }

            return view;
        }
    }

}
