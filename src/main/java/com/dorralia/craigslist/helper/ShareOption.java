/*
 * Holds a share choice's name and an int image value, both fixed at construction.
 */
package com.dorralia.craigslist.helper;

public class ShareOption {

    private String _name;
    private int _img;



    public ShareOption(String name, int img){
        _name = name;
        _img = img;
    }

    public String getName(){
        return _name;
    }

    public int getImg(){
        return _img;
    }

}
