/*
 * Turns a user id into a display name through the app's database adapter, marks ids whose name
 * lookup comes back empty as restricted, and converts the result into the Kotlin library's
 * Approver with an avatar.
 */
package leave;

import database.DataBaseAdapter;

import privalia.outputmessenger.MyApplication;

public class Approver {

        private boolean loaded=false,restricted=false;
        public String name="";
        public String userid ="";

        public Approver(){
        }

        /**
         * The lookup runs only once, because loaded stays true afterwards. The current user is
         * named "Me", and an empty name from the lookup sets restricted.
         */
        public void load(){
            if(loaded==false){
                DataBaseAdapter dataBaseAdapter=MyApplication.appInstance.getDataBaseAdapter();
                if(userid.equals(dataBaseAdapter.myuserid)==true) {
                    name = "Me";
                }else{
                    name=dataBaseAdapter.getNameFromUserid(userid);
                    if(name.isEmpty()==true){
                        restricted=true;
                    }
                }
                loaded=true;
            }
        }

        public boolean isRestricted() {
            return restricted;
        }
  public com.privalia.outputtaskkotlinlib.classmodel.Approver convertToKotlinApprover(){
            com.privalia.outputtaskkotlinlib.classmodel.Approver approver=new com.privalia.outputtaskkotlinlib.classmodel.Approver();
            approver.setName(name);
            approver.setUserid(userid);
      approver.setBmpAvatar(MyApplication.appInstance.getAvatar(userid));
            return approver;
  }
    }
