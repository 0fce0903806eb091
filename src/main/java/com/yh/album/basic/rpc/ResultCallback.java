/*
 * Result contract the observers call with either the data plus paging info, or a message plus an
 * error code.
 */
package com.yh.album.basic.rpc;

public interface ResultCallback<T> {
    public void onSuccess(T t, PageInfo pageInfo) throws Exception;
    public void onFailure(String msg, int code) throws Exception;

    /**
     * Paging details that ModelObserver copies from a BaseModel: end id, message and page size.
     * The message can be set but has no getter.
     */
    static final class PageInfo{
        private  String msg;
        private  String endId;
        private  int pageSize;

        public PageInfo(){

        }

        public  final void setMsg(String pMsg) {
            msg = pMsg;
        }


        public final String getEndId(){
            return endId;
        }

        public final void setEndId(String endId){
            this.endId = endId;
        }


        public final void setPageSize(int pPageSize) {
            pageSize = pPageSize;
        }

        public final int getPageSize() {
            return pageSize;
        }

    }
}
