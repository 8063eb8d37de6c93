/*
 * Null-safe equality, plus a builder that collects name=value strings in insertion order and
 * renders them as ClassName{a=1, b=2}, keeping duplicates.
 */
package app.account.auth;

import java.util.ArrayList;

import com.google.android.gms.common.internal.Preconditions;

public final class EqualityUtils{
    /**
     * Two nulls are equal, a null first argument with a non-null second is unequal, and otherwise
     * the first argument's equals decides.
     */
    public static boolean equal(Object paramObject1,Object paramObject2){
        return ((paramObject1==paramObject2)||((paramObject1!=null)&&(paramObject1.equals(paramObject2))));
    }

    public static final class ToStringHelper{
        public final Object object;
        public final ArrayList entries;
        public ToStringHelper(Object object){
            // A null object is rejected here, since toString later reads its class name.
            Preconditions.checkNotNull(object);
            this.object=object;
            this.entries=new ArrayList();
        }

        /**
         * The value comes first and the name second; String.valueOf turns a null value into
         * "null", so addField(7,"id") stores "id=7".
         */
        public final void addField(Object paramObject,String paramString)
        {
            ArrayList localArrayList=this.entries;
            String str1=String.valueOf(paramObject);StringBuilder localStringBuilder1=new StringBuilder(paramString.length()+1+str1.length());
            StringBuilder str=localStringBuilder1.append(paramString);
            String str2="=";
            StringBuilder localStringBuilder2=str.append(str2);
            StringBuilder paramString1=localStringBuilder2.append(str1);
            String str3=paramString1.toString();
            localArrayList.add(str3);
        }

        @Override
        public final String toString(){
            StringBuilder localStringBuilder=new StringBuilder(100);
            String str1=this.object.getClass().getSimpleName();
            localStringBuilder.append(str1);
            localStringBuilder.append('{');
            int str=this.entries.size();
            for(int i=0;i<str;i++){
                String str5=(String)this.entries.get(i);
                localStringBuilder.append(str5);
                String str6=", ";
                // The separator goes only between entries, so ["id=7","n=x"] on a Foo gives
                // "Foo{id=7, n=x}" and no entries give "Foo{}".
                if(i<str-1) {
                    localStringBuilder.append(str6);
                }
            }
            localStringBuilder.append('}');

            return localStringBuilder.toString();
        }
    }
}
